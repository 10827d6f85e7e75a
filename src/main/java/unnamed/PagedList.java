/*
 * Base for scrolling lists: items sit in a Vector, topIndex is the first row shown and
 * selectedIndex the highlighted row, and visibleCount is fixed from the height at construction.
 * Subclasses override the empty hooks to draw and react. Static helpers draw a framed panel and
 * show an InfoForm dialog bound to Pica.mainCanvas.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import pica.Pica;

/* 抽象列表类，统一管理各种列表的绘制和交互 */
public abstract class PagedList {

    public Vector items;

    /**
     * Shared by all lists, but read only in the constructor, so a change affects lists built
     * afterwards.
     */
    public static int itemHeight = 30;

    public int visibleCount;

    private int height;

    // THESE TWO IS VERY IMPORTANT WHILE SCROLLING LISTS
    // THEY ARE TO HANDLE ITEMS WHICH BEGINS FROM AND END AT
    public int topIndex;

    public int selectedIndex;

    public int anchor;

    public PagedList(int _height) {
        this.height = _height;
        // For example, height 320 with lineHeight 20 gives (320 - 30 + 4) / 20 = 14 visible items.
        this.visibleCount = (this.height - PagedList.itemHeight + 4) / Pica.lineHeight;
        this.topIndex = 0;
        this.selectedIndex = -1;
        this.items = new Vector<Object>();
    }

    public void drawContent(Graphics g) {
    }

    public final void addItem(Object item) {
        this.items.addElement(item);
        // The first item added to a list with no selection makes row 0 selected.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Removes only the first equal element and leaves topIndex and selectedIndex as they are.
     */
    public final void removeItem(Object item) {
        if (this.items.contains(item)) {
            this.items.removeElement(item);
        }
    }

    public final void clear() {
        this.items.removeAllElements();
        this.topIndex = 0;
        this.selectedIndex = -1;
    }

    public void onOpen() {
    }

    public void onClose() {
    }

    public final void scrollUp() {

        if (this.items.size() == 0)
            return;

        // Steps back visibleCount - 1 rows, so the old top row becomes the selected bottom row.
        // With visibleCount 14 and topIndex 20, topIndex becomes 7 and selectedIndex 20. From
        // topIndex 5 it clamps to 0 and selects 0.
        this.topIndex = this.topIndex - this.visibleCount + 1;

        if (this.topIndex < 0) {
            this.topIndex = 0;
            this.selectedIndex = this.topIndex;
        } else {
            this.selectedIndex = this.topIndex + this.visibleCount - 1;
        }
    }

    public final Object getItem(int index) {
        // Out-of-range indexes give null instead of an exception.
        if (index >= 0 && index < this.items.size()) {
            return this.items.elementAt(index);
        }
        return null;
    }

    public final int size() {
        return this.items.size();
    }

    // Overridable hooks, empty by default.
    public void onPaint() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Fills a light panel inset 4 pixels at the sides and 3 at the top, then outlines it 2 pixels
     * in, and leaves the colour black for later drawing.
     */
    public static void drawFrame(Graphics g, int top, int height) {
        g.setColor(0xF2F5FF);
        g.fillRect(4, 3 + top, Pica.width - 8, height - 6);
        g.setColor(0x8495CA);
        g.drawRect(2, top, Pica.width - 4, height - 1);
        g.setColor(0x000000);
    }

    public static void showDialog(String title, String text, Command okCommand,
            Command cancelCommand) {
        // Exceptions are swallowed, so on failure the current screen stays.
        try {
            InfoForm form = new InfoForm(title, text);
            form.attachCommand(okCommand);
            form.attachCommand(cancelCommand);
            form.bindListener(Pica.mainCanvas);
            Pica.display.setCurrent(form);
        } catch (Exception e) {
        }
    }

    public static void showDialog(String title, String text, String choice, String note,
            Command okCommand, Command cancelCommand) {
        try {
            InfoForm form = new InfoForm(title, text, choice, note);
            form.attachCommand(okCommand);
            form.attachCommand(cancelCommand);
            form.bindListener(Pica.mainCanvas);
            Pica.display.setCurrent(form);
        } catch (Exception e) {
        }
    }
}
