/*
 * Shows one contact's message text in a scrollable view under a tiled title bar with a status
 * icon, and offers reply, block and unblock commands. The text is split by parseSmileys into a
 * Vector of String pieces and Byte smiley indexes. layoutText walks that vector both to measure it
 * and to paint it, wrapping characters and 22-pixel smiley cells into rows. The scroll position is
 * kept in the contact's scrollOffset: 0 at the top and negative when scrolled down. paint sets the
 * static contentHeight, which keyPressed uses as its lower scroll limit. Block and unblock pass
 * through a confirmation InfoForm whose commands come back to this listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

public final class ChatCanvas extends Canvas implements CommandListener {

    
    public Command backCommand;
    public Command replyCommand;
    public Command blockCommand;
    public Command unblockCommand;
    public Command confirmBlockCommand;
    public Command cancelBlockCommand;
    public Command confirmUnblockCommand;
    public Command cancelUnblockCommand;
    /**
     * Left inset and top of the text area; marginY leaves room for the title bar.
     */
    public int marginX;
    public int marginY;
    /**
     * Alternating String and Byte pieces produced by parseSmileys.
     */
    public Vector parts;
    public String text;
    public ContactItem2 item;
    public String header;
    public int viewWidth;
    public int viewHeight;
    /**
     * Static, so it holds whatever the last painted instance measured.
     */
    private static int contentHeight; 	
    
	/**
	 * Written by drawScrollbar on each paint in which the content overflows.
	 */
	public static int thumbHeight;
	public static int thumbTop;
	
	/**
	 * ChatCanvas Constructor
	 */    

    public ChatCanvas(String text, ContactItem2 item) {

    	this.marginX = 5;
    	this.marginY = 30;

        // With marginX 5 on a 240-pixel screen, viewWidth is 225, so text wraps before x = 230.
        this.viewWidth = Pica.width - 3 * marginX;
        this.viewHeight = Pica.height - 22;

        this.backCommand = new Command(Pica.strings[85], Command.BACK, 0);
	    this.replyCommand = new Command(Pica.strings[91], Command.OK, 1);
	    this.blockCommand = new Command(Pica.strings[55], Command.OK, 2);
	    this.unblockCommand = new Command(Pica.strings[56], Command.OK, 2);
	    this.confirmBlockCommand = new Command(Pica.strings[0], Command.OK, 1);
	    this.cancelBlockCommand = new Command(Pica.strings[1], Command.BACK, 0);
	    this.confirmUnblockCommand = new Command(Pica.strings[0], Command.OK, 1);
	    this.cancelUnblockCommand = new Command(Pica.strings[1], Command.BACK, 0);
	    
		addCommand(backCommand);
		addCommand(replyCommand);
		// Block is offered only for state 0 and any icon type other than 8; unblock only for state
		// 0 and icon type 8. Any other state gets neither.
		if (item.iconType != 8 && item.state == 0) {
		    addCommand(blockCommand);
		} else if (item.iconType == 8 && item.state == 0) {
		    addCommand(unblockCommand);
		}

		setCommandListener(this);
		this.text = text;
		this.item = item;
		this.parts = parseSmileys(text);
    }

        
    /**
     * Set the text for this canvas
     */
    public void setText(String text) {
		this.text = text;
		// Re-parses so that parts always matches text.
		this.parts = parseSmileys(text);
    }


	/**
	 * Scrolls to the end of the text when it is higher than the view
	 */
	public void clampScroll() {
		// Measures from the top with a null Graphics. Content that fits keeps offset 0; otherwise
		// the offset shows the last page. Example: viewHeight 298 and content 400 give -102.
		item.scrollOffset = 0;
		int contentH = layoutText(null, marginX, marginX + viewWidth,
				marginY, marginY + viewHeight, item.scrollOffset, parts, Pica.font, false);

		if (contentH <= viewHeight)
			return;

		item.scrollOffset = viewHeight - contentH;
	}
    
    public void paint(Graphics g) {
	g.setColor(255, 255, 255);
	g.setFont(Pica.font);
	g.fillRect(0, 0, Pica.width, Pica.height);

	g.setColor(0, 0, 0);

	// Shifts content up by the scroll amount; layoutText subtracts scrollOffset from its clip so
	// the clip stays on screen.
	g.translate(0, item.scrollOffset);
	contentHeight = layoutText(g, marginX, marginX + viewWidth, marginY,
				    marginY + viewHeight, item.scrollOffset, parts, Pica.font, true);
	g.translate(0, -item.scrollOffset);

	if (contentHeight > viewHeight) {
	    // The thumb position is passed as a positive distance, hence the negated offset.
	    drawScrollbar(g, Pica.width - 8, marginY + 2, 6, viewHeight - 4 - 4 - 2,
		    contentHeight, -item.scrollOffset, viewHeight);
	}
	
	// draw titlebar 
	int ntimes = Pica.width / Pica.titleImage.getWidth();
	// Rounds the tile count up so a partial tile covers the right edge, e.g. width 240 with a
	// 50-pixel tile gives 4, then 5.
	if ((ntimes * Pica.titleImage.getWidth()) != Pica.width) ntimes = ntimes + 1;
	
	for (int i = 0; i < ntimes; i++) {
	    g.drawImage(Pica.titleImage, i * Pica.titleImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
	}
	
	g.setColor(0);
	
	// draw statusIcon
	if (item.state == 1) {
	    // State 1 always uses the second 24-pixel cell; otherwise the cell index is the icon type,
	    // e.g. type 5 starts at x 120.
	    Pica.drawImageClipped(g, ListItem.iconX, 2, Pica.stateImage, 24, 0, 24, 24);
	} else {
	    Pica.drawImageClipped(g, ListItem.iconX, 2, Pica.stateImage, item.iconType * 24, 0, 24, 24);
	}
	
	// draw header title
	
	header = MainCanvas.truncateText(item.displayText, 2);
	
	// Shift binds looser than minus, so y is (28 - fontHeight) >> 1, centring the text in a
	// 28-pixel bar; font height 16 gives 6.
	g.drawString(header, ListItem.iconX + 24 + 5, 28 - Pica.font.getHeight() >> 1,  Graphics.LEFT | Graphics.TOP);
	

	// draw the placeholder text when there is no text
	if (text == null || text.length() == 0) {
	    try {
	    	String s = Pica.strings[93];
	    	// A placeholder that fits is centred on one line; a longer one is wrapped character by
	    	// character below.
	    	if (Pica.font.stringWidth(s) <= Pica.width) {
	    		g.drawString(s, Pica.width / 2, marginY + 5, Graphics.HCENTER | Graphics.TOP);
			    return;
	    	}
	    	int x = 2;
	    	int y = marginY + 5;
	    	
	    	// Rows are at least 22 pixels tall so they match the smiley cells; otherwise font
	    	// height plus 1.
	    	int rowHeight = 
				(22 > Pica.font.getHeight()) ? 22 : (Pica.font.getHeight() + 1);	   
	    	char[] aChars = s.toCharArray();
	    	
		    g.setColor(0);
	    	for (int i = 0; i < Pica.strings[93].length(); i++) {
				int charW = Pica.font.charWidth(aChars[i]);
				
				if (x + charW >= Pica.width - 2) {
				    x = 2;
				    y += rowHeight;
				}
				
				g.drawChar(aChars[i], x, y, Graphics.LEFT | Graphics.TOP);
			
				x += charW;
			    }
	    	
	    } catch (Exception e) { }
	}
    }

	/**
	 * Scrolls the message view; fire opens the reply box.
	 */
	public void keyPressed(int keyCode) {
	    int k;
	    
	    k = getGameAction(keyCode);
	    // Up moves 20 pixels toward the top and clamps at 0.
	    if (k == Canvas.UP) {
			if (item.scrollOffset == 0)
				return;
			item.scrollOffset += 20;
			if (item.scrollOffset > 0) item.scrollOffset = 0;
			repaint();	
	    } else if (k == Canvas.DOWN) {
			// Down clamps at viewHeight - contentHeight. Example: with 298 and 400 the floor is
			// -102, so a step from -100 to -120 is pulled back to -102.
			if (contentHeight > viewHeight) {
			    if (item.scrollOffset == (viewHeight - contentHeight))
			    	return;
			    item.scrollOffset -= 20;
			    if (contentHeight + item.scrollOffset < viewHeight)
			    	item.scrollOffset = viewHeight - contentHeight;
			    

			    repaint();
			}
	    } else if (k == Canvas.FIRE) {
	    		openComposer();
	    }
	}
    
    /**
     * A smiley marker is the 7-character sequence "<$%&@>:" followed by one digit, the emotion
     * index.
     */
    private static Vector parseSmileys(String s) {
	Vector parts = new Vector();
	Vector indexes = new Vector();
	Vector positions = new Vector();
	
	for (int i = 0; i <= s.length() - 7; i++) {
	    if (s.substring(i, i + 7).equals("<$%&@>:")) {
		try {
		    // A non-digit, or a marker at the very end, throws. The position is then not recorded
		    // and the marker is drawn as plain text.
		    Integer vi = new Integer(Integer.parseInt(s.substring(i + 7, i + 7 + 1)));
		    indexes.addElement(vi);
		    vi = new Integer(i);
		    positions.addElement(vi);
		} catch (Exception e) {
		    // ignore problems, don't render broken/moved emotions
		}
		// Adds 7; the loop's own increment then skips the digit as well.
		i += 7; // skip the marker and its digit, the loop adds the last one
	    }
	}
	
	int i = 0;
	
	// Example: "hi<$%&@>:3!" gives "hi", Byte 3, "!". The tail piece is always added, even when
	// empty, so the vector never ends on a Byte.
	for (int k = 0; k < positions.size(); k++) {
	    
	    int index;
	    index = ((Integer)positions.elementAt(k)).intValue();
	    parts.addElement(s.substring(i, index));
	    Byte smiley = new Byte((byte)((Integer)indexes.elementAt(k)).intValue());
	    parts.addElement(smiley);
	    i = index + 7 + 1;
	}
	
	parts.addElement(s.substring(i));
	
	return parts;
    }
    
    /**
     * Returns the content height in pixels as a whole number of rows. It draws only when doPaint
     * is set and Graphics is given; with null it only measures.
     */
    private int layoutText(Graphics g, int x, int right, int rootY, int bottom,
	    int scrollOffset, Vector parts, Font font, boolean doPaint) {
	Enumeration e;
	
	int startY;
	int realY;
	
	int fontHeight;
	int rowHeight;
	
	char[] chars;
	Object part;
	Byte smiley;
	
	String text;

	int clipX = 0;
	int clipY = 0;
	int clipW = 0;
	int clipH = 0;
	
	// clipping non-visible areas 
	if (g != null ) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
	   
		// Saves the caller's clip, then clips to the text area. The y is moved by -scrollOffset
		// because paint has already translated the Graphics by scrollOffset.
		g.setClip(x, rootY - scrollOffset, right - x, bottom - rootY);
	}
	
	int left = x;
	realY = rootY;
	startY = rootY;
	
	fontHeight = font.getHeight();
	
	rowHeight = 22 > fontHeight ? 22 : fontHeight + 1;
	e = parts.elements();
	
	part = null;
	
	while (e.hasMoreElements()) {
	    
	    part = e.nextElement();
	    // An empty String piece adds nothing; a Byte never equals "".
	    if (!part.equals("")) {
			if (part instanceof Byte) {
				smiley = (Byte) part;
				// A smiley wraps when its 22-pixel cell would reach the right edge.
				if (x + 22 >= right) {
					x = left;
					realY += rowHeight;
				}
				
				// only draw rows inside the view
				if (doPaint && realY - startY + scrollOffset <= viewHeight
					&& realY - startY + scrollOffset >= 0) {
				    Pica.drawImageClipped(g, x, realY, Pica.emotionImage, smiley.intValue() * 22, 0, 22, 22);
				}
		
				x += 22;
			
			} else {
			    text = (String)part;
	
			    chars = text.toCharArray();
			    
			    for (int i = 0; i < chars.length; i++) {
					// A newline starts a new row and draws nothing.
					if (chars[i] == '\n') {
					    realY += rowHeight;
					    x = left;
					} else {
					    int charW = font.charWidth(chars[i]);
					    // A character wraps when it would reach or pass the right edge, so no
					    // glyph touches right.
					    if (x + charW >= right) {
						x = left;
						realY += rowHeight;
				    }
				    if ((g != null) && doPaint && realY - startY + scrollOffset <= viewHeight
					    && realY - startY + scrollOffset >= 0) {
				        g.drawChar(chars[i], x, realY, Graphics.LEFT
					    | Graphics.TOP);
					    }
					    x += charW;					    
				}			
			    }
			}
	    }
	}
	
	// Counts the last unfinished row in the height unless the final part was empty and left the
	// row empty too (an empty part after a smiley still ends a row with the smiley on it).
	if (part != null && (!part.equals("") || x > left)) {
	    realY += rowHeight;
	}
	
	// restore clipping area
	if (g != null) {
		g.setClip(clipX, clipY, clipW, clipH);
	}
	// Example: two rows of height 22 return 44.
	return realY - startY;
    }
    
    /**
     * The thumb's top and height scale the offset and the view by the trough height. Example:
     * trough 288, content 400, view 298, offset 102 gives top 73 + 1 and height 214.
     */
    private static void drawScrollbar(Graphics g, int x, int y, int w, int h,
	    int contentHeight, int scrollOffset, int viewHeight) {
	g.setColor(14804197);
	g.fillRect(x, y, w, h);
	g.setColor(-5197648);
	g.drawRect(x, y, w, h);
	if (viewHeight < contentHeight) {
	    thumbTop = scrollOffset * h / contentHeight;
	    thumbHeight = viewHeight * h / contentHeight;
	    thumbTop++;
	    g.setColor(198, 212, 243);
	    g.fillRect(x, y + thumbTop, w, thumbHeight);
	}
    }
    
    
    public void commandAction(Command c, Displayable d) {
	
	// close current chat 
	if (c == backCommand) {
	    	// Clearing the chat screen reference ends this chat; the chatActive flag is reset when the
	    	// chat is closed.
	    	Pica.chatScreen = null;
		Pica.display.setCurrent(Pica.mainCanvas);
		item.chatActive = false;
	} 
	// open chatTextBox
	else if (c == replyCommand) {
		openComposer();
	} 
	// block contact
	else if (c == blockCommand) {
		openBlockConfirm();
	} 
	// unblock contact
	else if (c == unblockCommand) {
		openUnblockConfirm();
	}
	// confirmed BlockContact 
	else if (c == confirmBlockCommand) { 
	    try {
		// The loading stage was set in openBlockConfirm. If sending throws, the confirmation form
		// stays on screen.
		Pica.connection.sendSubscription(item.address, "block");
		Pica.display.setCurrent(Pica.loadingCanvas);
		Pica.loadingCanvas.startAnimation();
	    } catch (Exception e) { }
	} 
	// close 
	else if (c == cancelBlockCommand || c == cancelUnblockCommand) { 
	    // Returns to whatever Pica.chatScreen holds, not necessarily this canvas.
	    Pica.display.setCurrent(Pica.chatScreen);
	} 
	// confirmed UnBlockContact 
	else if (c == confirmUnblockCommand) {
	    try {
		Pica.connection.sendSubscription(item.address, "unblock");
		Pica.display.setCurrent(Pica.loadingCanvas);		
		Pica.loadingCanvas.startAnimation();
	    } catch (Exception e) { }
	} 
    }
    
	/**
	 * Opens the text box to write a reply.
	 */
	private void openComposer() {
		// Icon types 7 and 8 refuse a reply with an info shown over this canvas; mode 9 refuses
		// with a return to the main canvas.
		if (item.iconType == 7) {
			Pica.showInfo(Pica.strings[8], 3000, this);
			return;
		} else if (item.iconType == 8) {
			Pica.showInfo(Pica.strings[9], 3000, this);
			return;
		}

		if (Pica.mode == 9) {
			Pica.showInfo(Pica.strings[94], 3000, Pica.mainCanvas);
			return;
		}

	    // The box is addressed to item.address and is given this canvas as its screen to return
	    // to.
	    Pica.display.setCurrent(new ChatTextBox(Pica.strings[95] + item.nickname, item.address, null, this, item));
	}

	/**
	 * confirm if we want to block a contact or not 
	 */
	private void openBlockConfirm() {
	    // Runs before showConfirm, so getCurrent still returns the chat screen for the loading
	    // canvas to keep.
	    Pica.loadingCanvas.setStage(1, Pica.display.getCurrent());
		String s = Pica.strings[96];
		showConfirm(Pica.strings[35], s, confirmBlockCommand, cancelBlockCommand);
	}

	/**
	 * confirm if we want to unblock a contact or not 
	 */
	private void openUnblockConfirm() {
	    Pica.loadingCanvas.setStage(2, Pica.display.getCurrent());
		String s = Pica.strings[97];
		showConfirm(Pica.strings[35], s, confirmUnblockCommand, cancelUnblockCommand);
	}
	
	/**
	 * Shows the confirmation dialog
	 */
	private void showConfirm(String title, String body, Command okCommand,
				Command cancelCommand) {
	    // Both commands go to this canvas as listener, so confirm and cancel come back to
	    // commandAction. A failure leaves the current screen unchanged.
	    try {
		InfoForm form = new InfoForm(title, body);
		form.attachCommand(okCommand);
		form.attachCommand(cancelCommand);
		form.bindListener(this);
		
		Pica.display.setCurrent(form);
	    } catch (Exception e) { }
	}


   
}
