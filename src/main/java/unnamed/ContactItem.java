/*
 * Draws one group header of the contact list with its name, member count and an expanded or
 * collapsed icon, and compares headers by name, or by name and type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class ContactItem extends ListItem {
	public boolean expanded = false;

	/**
	 * Read from the strings table when the class loads, so the language file must be loaded before
	 * this class is first used.
	 */
	public static final String labelChats = Pica.strings[15];
	public static final String labelOnline = Pica.strings[16];
	public static final String labelOffline = Pica.strings[17];
	public static final String labelBlocked = Pica.strings[18];

	public ContactInfo info = null;

	public String name = "";

	public byte type;
	
	public ContactItem(String name, byte type) throws Exception {
		this.name = name;
		this.type = type;
		this.info = new ContactInfo();
	}
	
	public final void drawItem(Graphics g, int y) {
		String s;

		s = name + "(" + info.size() + ")";
		if (expanded) {
			// Expanded headers use the 24-pixel cell at x 48 of the state strip; collapsed ones
			// use the cell at x 72.
			Pica.drawImageClipped(g, iconX, y - 12, Pica.stateImage, 48, 0, 24, 24);
		} else {
			Pica.drawImageClipped(g, iconX, y - 12, Pica.stateImage, 
								  24 * 3, 0, 24, 24);
		}
		
		g.drawString(s, statusX, y - Pica.fontHeight / 2, 
									Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * A String matches on name alone; another item must match both name and type.
	 */
	public final boolean equals(Object c) {
		if (c == null) {
			return false;
		} else {
			if (c instanceof String) {
				if (this.name.equals(c)) {
					return true;
				} else {
					return false;
				}
			} else if (c instanceof ContactItem) {
				if (this.name.equals(((ContactItem) c).name) && 
					this.type == ((ContactItem) c).type) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
}
