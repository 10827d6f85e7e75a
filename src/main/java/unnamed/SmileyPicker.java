/*
 * Shows ten smileys in a seven-column grid, with indexes 0 to 6 on the top row and 7 to 9 below,
 * and appends the chosen code to the end of the TextBox it came from. Game keys move the
 * selection, wrapping within and between rows. FIRE, the insert command or a tap on a cell inserts
 * the code and returns to that screen, while cancel returns without inserting. returnScreen must
 * be a TextBox, because every insert path casts it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import pica.Pica;

/* 表情选择器，显示众多表情并让用户选择插入 */

public final class SmileyPicker extends Canvas implements CommandListener {

    private int selectedIndex;

    private Command cancelCommand;

    private Command insertCommand;

    private int cursorX;

    private Displayable returnScreen;

    private int cursorY;

    /**
     * Cell pitch is a seventh of the screen width, rounded down. paint, moveCursor and
     * pointerPressed all place a cell at column times this plus 3 across and row times this plus
     * 40 down.
     */
    private int cellSize = Pica.width / 7;

    public static String[] labels = { Pica.strings[75], Pica.strings[76], Pica.strings[77], Pica.strings[78], Pica.strings[79], Pica.strings[80], Pica.strings[81], Pica.strings[82],
            Pica.strings[83], Pica.strings[84] };

    /**
     * Text inserted for each grid index; labels holds the captions in the same order.
     */
    public static String[] smileyCodes = { ":)", ":D", ";)", ":-o", ":P", "(H)", ":@", ":S", ":$", ":(" };

    public static String[] smileyAliases = { ":)", ":-)", ":d", ":D", ":-d", ":-D", ";)", ";-)", ":o", ":-o", ":O", ":-O", ":p", ":-p", ":P", ":-P", "(h)", "(H)", ":@", ":-@", ":s", ":-s", ":S", ":-S", ":$", ":-$", ":(", ":-(" };

    /**
     * Gives, for each position in smileyAliases, the index of its smiley in smileyCodes. For
     * example, positions 8 to 11 (":o" to ":-O") map to 3, and positions 0 and 1 keep the default
     * 0.
     */
    public static int[] smileyIndexes;

    static {
        int[] arr = new int[28];
        arr[2] = 1;
        arr[3] = 1;
        arr[4] = 1;
        arr[5] = 1;
        arr[6] = 2;
        arr[7] = 2;
        arr[8] = 3;
        arr[9] = 3;
        arr[10] = 3;
        arr[11] = 3;
        arr[12] = 4;
        arr[13] = 4;
        arr[14] = 4;
        arr[15] = 4;
        arr[16] = 5;
        arr[17] = 5;
        arr[18] = 6;
        arr[19] = 6;
        arr[20] = 7;
        arr[21] = 7;
        arr[22] = 7;
        arr[23] = 7;
        arr[24] = 8;
        arr[25] = 8;
        arr[26] = 9;
        arr[27] = 9;
        smileyIndexes = arr;
    }

    public SmileyPicker(Displayable displayable) {

        this.cancelCommand = new Command(Pica.strings[85], Command.BACK, 0);

        this.insertCommand = new Command(Pica.strings[0], Command.SCREEN, 1);

        addCommand(cancelCommand);
        addCommand(insertCommand);
        setCommandListener(this);

        this.returnScreen = displayable;

        this.moveCursor(0);
    }

    public final void paint(Graphics g) {
        g.setColor(244, 247, 250);
        g.setFont(Pica.font);
        g.fillRoundRect(0, 0, Pica.width, Pica.height, 7, 7);
        g.setColor(214, 227, 237);
        g.fillRoundRect(3, 3, Pica.width - 6, Pica.height - 6, 4, 4);

        int cellX = 0;
        int cellY = 0;
        g.setColor(0xFFFFFF);

        // Only ten cells are drawn, so the second row has three. Each icon is drawn 2 pixels
        // inside its 26-pixel outline, with the image offset stepping by 22 per index.
        for (int index = 0; index < 10; ++index) {
            cellX = index % 7 * this.cellSize + 3;
            cellY = index / 7 * this.cellSize + 40;
            g.drawRect(cellX, cellY, 26, 26);
            Pica.drawImageClipped(g, cellX + 2, cellY + 2, Pica.emotionImage, index * 22, 0, 22, 22);
        }

        g.setColor(120, 146, 210);
        // These two outlines, 1 and 2 pixels outside the cell, form the selection frame.
        g.drawRect(this.cursorX - 1, this.cursorY - 1, 28, 28);
        g.drawRect(this.cursorX - 2, this.cursorY - 2, 30, 30);
        g.setColor(0);
        g.drawString(labels[this.selectedIndex], 6, 10, Graphics.LEFT | Graphics.TOP);
    }

    public final void keyPressed(int keyCode) {
        int previousIndex = this.selectedIndex;
        switch (this.getGameAction(keyCode)) {
            // Up and Down behave alike: top cells 0 to 2 swap with bottom cells 7 to 9, and cells
            // 3 to 6, which have nothing below them, stay put.
            case Canvas.UP:
                if (this.selectedIndex >= 7) {
                    this.selectedIndex -= 7;
                } else if (this.selectedIndex < 3) {
                    this.selectedIndex += 7;
                }
                break;
            case Canvas.LEFT:
                // Left wraps within a row: 7 goes to 9 because the bottom row ends there, and 0
                // goes to 6.
                if (this.selectedIndex == 7)
                    this.selectedIndex = 9;
                else if (this.selectedIndex % 7 == 0)
                    this.selectedIndex += 6;
                else {
                    --this.selectedIndex;
                }
                break;
            case Canvas.RIGHT:
                if (this.selectedIndex == 9) {
                    this.selectedIndex = 7;
                } else if (this.selectedIndex % 7 == 6) {
                    this.selectedIndex -= 6;
                } else {
                    ++this.selectedIndex;
                }
                break;
            case Canvas.DOWN:
                if (this.selectedIndex < 3) {
                    this.selectedIndex += 7;
                } else if (this.selectedIndex > 6) {
                    this.selectedIndex -= 7;
                }
                break;
            // Falls through to default after inserting, so the cursor update and repaint below
            // still run.
            case Canvas.FIRE:
                ((TextBox) this.returnScreen).insert(smileyCodes[this.selectedIndex], ((TextBox) this.returnScreen).size());
                Pica.display.setCurrent(this.returnScreen);
            default:
                break;
        }

        if (this.selectedIndex != previousIndex) {
            this.moveCursor(this.selectedIndex);
        }

        this.repaint();
    }

    private void moveCursor(int index) {
        // With a 176-pixel screen, cellSize is 25, so index 8 lands at x 28, y 65.
        this.cursorX = index % 7 * this.cellSize + 3;
        this.cursorY = index / 7 * this.cellSize + 40;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Both commands return to returnScreen and clear Pica.pickerScreen; only the insert
        // command adds text.
        if (command == this.cancelCommand) {
            Pica.display.setCurrent(this.returnScreen);
            Pica.pickerScreen = null;
        } else if (command == this.insertCommand) {
            ((TextBox) this.returnScreen).insert(smileyCodes[this.selectedIndex], ((TextBox) this.returnScreen).size());
            Pica.display.setCurrent(this.returnScreen);
            Pica.pickerScreen = null;
        }
    }

    public final void pointerPressed(int x, int y) {
        int column = 0;
        boolean found = false;

        // Takes the first column whose 26-pixel span, exclusive at both ends, contains x.
        for (int index = 0; index < 7; ++index) {
            if (x > index % 7 * this.cellSize + 3 && x < index % 7 * this.cellSize + 3 + 22 + 4) {
                column = index;
                found = true;
                break;
            }
        }

        // The top row accepts any column, the second row only columns 0 to 2. With cellSize 25, a
        // tap at x 60, y 70 picks column 2 of the second row, which is index 9, and inserts it at
        // once. A tap outside any cell changes nothing.
        if (y > 40 && y < 66 && found) {
            this.selectedIndex = column;
        } else if (y > this.cellSize + 40 && y < this.cellSize + 40 + 22 + 4 && column < 3 && found) {
            this.selectedIndex = column + 7;
        } else {
            return;
        }

        ((TextBox) this.returnScreen).insert(smileyCodes[this.selectedIndex], ((TextBox) this.returnScreen).size());
        Pica.display.setCurrent(this.returnScreen);
    }
}
