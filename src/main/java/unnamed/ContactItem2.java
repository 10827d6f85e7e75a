/*
 * Holds one contact for the list and chat screens: its address, presence, show, nickname, sort
 * key, status text, subscription, and byte codes for icon type and state. It also carries chat
 * flags and a per-contact scrollOffset that ChatCanvas reads and writes. drawItem draws the icon
 * through ListItem.drawStatusIcon and then displayText. Equality is by address, and a bare address
 * String counts as equal.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class ContactItem2 extends ListItem {

    public boolean inChats = false;
    public boolean chatActive = false;
    public String address = null;
    public String nickname = null;
    public String presence = null;
    public String show = null;
    public String statusText = null;
    public String subscription = null;
    public String sortKey = null;
    
    public byte iconType;
    public byte state;
    
    public boolean chatEnded = false;
    
    public int scrollOffset;
    public String displayText = "";
    
    public ContactItem2(String address, String presence, String show, String nick, String sortKey, String statusText, String subscription, byte iconType, byte state) {
		super();
		// All fields are filled through setFields, so later updates use the same path.
		setFields(address, presence, show, nick, sortKey, statusText, subscription, iconType, state);
    }
    
    
    public final void setFields(String address, String presence, String show, String nick, String sortKey, String statusText, String subscription, byte iconType, byte state) {
    	try { 
		this.address = address;
		this.presence = presence;
		this.show = show;
		this.statusText = statusText;
		this.nickname = nick;
		this.sortKey = sortKey;
		this.iconType = iconType;
		this.state = state;
		this.subscription = subscription;
    	} catch (Exception e) { }
    }
    
    
    public final void drawItem(Graphics g, int oy) {
		ListItem.drawStatusIcon(oy, iconType, g, this);
		// Text starts at 5 + textX + 24 = 58; y is moved up half a font height.
		g.drawString(displayText, 5 + textX + 24, oy - (Pica.fontHeight / 2), Graphics.TOP | Graphics.LEFT);
    }
    
    public final boolean equals(Object o) {
			
		if (o == null) return false;
		// A String argument is compared as an address, so an item equals its own address string.
		if (o instanceof String) return address.equals(o);
		if (o instanceof ContactItem2) return address.equals(((ContactItem2) o).address);
		
		return false;
    }    
    
    public final int compareByKey(ContactItem2 item) {
    	int result = 0;
    	// Either key null makes the two items compare as equal; otherwise the order is
    	// String.compareTo on the sort keys.
    	if (this.sortKey == null || item.sortKey == null) return result;
    	result = this.sortKey.compareTo(item.sortKey);
    	return result;
    }
    
}
