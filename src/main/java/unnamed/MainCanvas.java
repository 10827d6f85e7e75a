/*
 * Draws the contact list screen and turns key presses into list actions. paint clears the screen,
 * tiles the title bar, then lets the current page draw its items. currentPage is static and set by
 * activatePage from the first entry of pages, so activatePage has to run before the first paint or
 * key press. Commands are passed on to the current page, and each key press or command ends with a
 * repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class MainCanvas extends Canvas implements CommandListener {
	/**
	 * Shared by all instances; set only by activatePage.
	 */
	private static ContactListScreen currentPage;
	public Vector pages = new Vector();
	/**
	 * Selection type taken before a move, compared afterwards to see whether the soft commands
	 * must change.
	 */
	public int lastSelection = 0;

	public final void paint(Graphics graphics) {
		graphics.setFont(Pica.font);
		clearBackground(graphics);
		drawTitleBar(graphics);
		currentPage.drawItems(graphics);
	}

	/**
	 * Always uses the first page and attaches its commands to this canvas.
	 */
	public final void activatePage() {
		ContactListScreen page;
		if ((page = (ContactListScreen) this.pages.elementAt(0)) != null) {
			page.attachCommands(this);
		}
		currentPage = page;
	}

	/**
	 * A game action and a keypad digit are both handled for one key press, since a device may map
	 * the same key to both. After each move, updateCommands is called only if the contact selection
	 * actually changed.
	 */
	public final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// The old type comes from Pica.contacts, and after the move the new type is passed
				// from currentPage.
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.moveUp();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			case Canvas.DOWN:
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.moveDown();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			case Canvas.FIRE:
				currentPage.toggleSelected();
				break;
			default:
				break;
		}
		// Keypad digits are checked on their own after the game action, so one key can trigger
		// both.
		switch (keyCode) {
			case Canvas.KEY_POUND:
				toggleSound();
				break;
			case Canvas.KEY_STAR:
				Pica.display.setCurrent(new SubscriptionRequestForm(this));
				break;
			case Canvas.KEY_NUM0:
				cycleRefreshInterval();
				break;
			case Canvas.KEY_NUM1:
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.collapseAll();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			case Canvas.KEY_NUM3:
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.scrollUp();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			case Canvas.KEY_NUM7:
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.expandAll();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			case Canvas.KEY_NUM9:
				this.lastSelection = Pica.contacts.getSelectionType();
				currentPage.pageDown();
				currentPage.updateSelection();
				if (this.lastSelection != Pica.contacts.getSelectionType())
					currentPage.updateCommands(this, this.lastSelection, currentPage.getSelectionType());
				break;
			default:
				break;
		}
		repaint();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (currentPage != null)
			currentPage.handleCommand(command);
		repaint();
	}

	private static void drawTitleBar(Graphics graphics) {
		try {
			// Tiles are rounded up to cover the full width, e.g. width 240 with 100-pixel tiles
			// gives 2, and since 200 is not 240 it becomes 3.
			int tiles = Pica.width / Pica.titleImage.getWidth();
			if (tiles * Pica.titleImage.getWidth() != Pica.width)
				tiles++;
			for (int j = 0; j < tiles; j++) {
				graphics.drawImage(Pica.titleImage, j * Pica.titleImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
			}
			// Each of these modes draws a 24x24 cell from stateImage at x offsets 96, 120, 144 and
			// 168; other modes draw no icon.
			if (Pica.mode == 4)
				Pica.drawImageClipped(graphics, 5, 2, Pica.stateImage, 96, 0, 24, 24);
			else if (Pica.mode == 5)
				Pica.drawImageClipped(graphics, 5, 2, Pica.stateImage, 120, 0, 24, 24);
			else if (Pica.mode == 6)
				Pica.drawImageClipped(graphics, 5, 2, Pica.stateImage, 144, 0, 24, 24);
			else if (Pica.mode == 9) {
				Pica.drawImageClipped(graphics, 5, 2, Pica.stateImage, 168, 0, 24, 24);
			}
			graphics.setColor(0, 0, 0);
			// Subtraction binds tighter than the shift, so y is (28 - fontHeight) / 2, e.g. 6 for
			// a 16-pixel font, which centres the name in the 28-pixel bar.
			graphics.drawString(Pica.userName, 34, 28 - Pica.fontHeight >> 1, Graphics.LEFT | Graphics.TOP);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Fits text into the width left for a given layout, 0, 1 or 2, ending it with "..." when it
	 * runs over; null or blank text gives "".
	 */
	public static String truncateText(String text, int layout) {
		String empty = "";
		if ((text == null) || (text.trim().length() == 0))
			return empty;
		int maxWidth = 0;
		if (layout == 0)
			maxWidth = Pica.width - 24 - 5 - 5 - 15;
		else if (layout == 1)
			maxWidth = Pica.width - ListItem.timeX - 10 - 15;
		else if (layout == 2) {
			maxWidth = Pica.width - 36 - 2 - 15;
		}
		int width = 0;
		char[] chars = text.toCharArray();
		int lastIndex = 0;
		int truncated = 0;
		// lastIndex is the last character that still fits; the loop stops at the first one that
		// reaches maxWidth.
		for (int i = 0; i < text.length(); i++) {
			width += Pica.font.charWidth(chars[i]);
			if (width >= maxWidth) {
				truncated = 1;
				break;
			}
			lastIndex = i;
		}
		if (truncated == 0)
			return text.substring(0, lastIndex + 1);
		// The character at lastIndex is dropped too, to make room for the dots: with 6-pixel
		// characters and maxWidth 30, the fifth character reaches 30 and lastIndex is 3, so three
		// characters plus "..." are kept.
		String result = text.substring(0, lastIndex);
		result = result + "...";
		return result;
	}

	private static void clearBackground(Graphics graphics) {
		graphics.setColor(255, 255, 255);
		// The clip is reset to the full screen so the fill covers all of it.
		graphics.setClip(0, 0, Pica.width, Pica.height);
		graphics.fillRect(0, 0, Pica.width, Pica.height);
	}

	/**
	 * Cycles 1, 2, 3, 1, setting the refresh interval to 10, 20 or 60 seconds in turn.
	 */
	private void cycleRefreshInterval() {
		Pica.refreshLevel += 1;
		if (Pica.refreshLevel > 3) {
			Pica.refreshLevel = 1;
		}
		String msg = "";
		switch (Pica.refreshLevel) {
			case 1:
				Pica.refreshInterval = 10;
				msg = Pica.strings[47];
				break;
			case 2:
				Pica.refreshInterval = 20;
				msg = Pica.strings[48];
				break;
			case 3:
				Pica.refreshInterval = 60;
				msg = Pica.strings[49];
				break;
			default:
				break;
		}
		// The message gives the level name, then the interval in seconds.
		Pica.showForm(Pica.strings[35], new StringBuffer(String.valueOf(Pica.strings[50])).append(" ").append(
				msg).append("\n").append(Pica.strings[51]).append(" ").append(Pica.refreshInterval).append(
				" ").append(Pica.strings[52]).toString(), this);
	}

	private void toggleSound() {
		// toggles the flag and saves the settings
		Pica.mainScreen.soundEnabled = !Pica.mainScreen.soundEnabled;
		Pica.mainScreen.saveSettings();
		// The new state is shown for 2000 ms before returning to this canvas.
		if (Pica.mainScreen.soundEnabled) {
			Pica.showInfo(Pica.strings[53], 2000, this);
		}
		else {
			Pica.showInfo(Pica.strings[54], 2000, this);
		}
	}
}
