/*
 * Passes Pica.height, the height the screens are painted at, to PagedList and adds nothing else.
 */
package unnamed;

import pica.Pica;

/* 一个分组里的联系人列表 */
public final class ContactInfo extends PagedList {

    public ContactInfo() {
        super(Pica.height);
    }
}
