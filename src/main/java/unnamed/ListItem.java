/*
 * Base list row with title, subtitle and detail strings, plus static column positions derived in
 * order from iconX. drawStatusIcon draws one 24x24 cell of Pica.stateImage at textX, centred 12
 * pixels above and below the given y. Contacts in the chats group use cells 0 or 1; any other
 * contact uses the cell matching its icon type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pica.Pica;

public class ListItem {

    /**
     * Columns chain from iconX: textX 29, statusX 34, timeX 58; initialisation order matters.
     */
    public static int iconX = 5;
    public static int textX = iconX + 24;
    public static int statusX = textX + 5;
    public static int timeX = statusX + 24;
    

    public String title = null;
    public String subtitle = null;
    public String detail = null;

    public ListItem(String subtitle, String detail, String title) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }

    public ListItem() {
    }
 
    /**
     * The status argument is read only when the contact is not in the chats group.
     */
    public static void drawStatusIcon(int y, byte status, Graphics g, ContactItem2 contact) {
    int stateX = ListItem.textX;
    // A contact in the chats group overrides the icon type: the second cell while its chat is
    // active, the first otherwise.
    if (contact.inChats && contact.chatActive) {
    	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 24, 0, 24, 24);
    	return;    	
    } else if (contact.inChats && !contact.chatActive) {
    	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 0, 0, 24, 24);
    	return;    	
    } 
    // the icon column in the state image follows the icon type
    switch (status) {
    
    // Each case takes cell n at x = n * 24; codes outside 4 to 8 draw nothing.
    case 4:
        	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 96, 0, 24, 24);
	    	break;
    case 5:
        	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 120, 0, 24, 24);
	    	break;
    case 6:
        	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 144, 0, 24, 24);
	    	break;
    case 7:
        	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 168, 0, 24, 24);
	    	break;
    case 8:
        	Pica.drawImageClipped(g, stateX, y - 12, Pica.stateImage, 192, 0, 24, 24);
	    	break;
    }
    
    	return;
    }
    
}
