/*
 * Drop-down list drawn in two states: a closed box that shows the selected item, and an open list
 * that paint draws as the box and paintOverlay draws as a popup of up to four rows. Callers open
 * it with setState, move the cursor with moveUp and moveDown, and read getCursorIndex; they set
 * the selection themselves with setSelectedIndex. topIndex scrolls so that the cursor stays within
 * the visible rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends Component {

    private Font font = Font.getDefaultFont();
    /**
     * The screen's top offset and height decide whether the popup opens above or below the box.
     */
    private int screenHeight, screenOffset;

    private int state;
    /**
     * cursorIndex is the highlighted row in the open list and topIndex is the first visible row;
     * selectedIndex, -1 for none, is what the closed box shows.
     */
    private int cursorIndex;
    private int topIndex;
    private Scrollbar scrollBar;

    private Vector items;
    private int selectedIndex;

    private boolean focused;

    public ListBox(int width, int screenOffset, int screenHeight) {
        this.screenOffset = screenOffset;
        this.screenHeight = screenHeight;
        this.width = width;
        // One text line plus 2 pixels of padding above and below.
        this.height = font.getHeight() + 2 * 2;

        state = STATE_COMBO;
        selectedIndex = -1;

        items = new Vector();
        scrollBar = new Scrollbar(0, 0, 1);
    }

    public final void paint(Graphics g) {
        // When open, the box border is always black; when closed it is grey unless focused. In
        // both states no text is drawn when selectedIndex is out of range.
        switch (state) {
            case STATE_LIST:
                g.setColor(0x000000);
                g.drawRect(posX, posY, width - 1, height - 1);
                paintArrow(g, focused);
                g.setColor(0);

                if (selectedIndex < 0 || selectedIndex >= items.size()) {
                    return;
                }

                g.drawString((String) items.elementAt(selectedIndex),
                        posX + 2, posY + 2, Graphics.TOP | Graphics.LEFT);
                break;

            case STATE_COMBO:
                g.setColor(focused ? 0x000000 : 0x999999);
                g.drawRect(posX, posY, width - 1, height - 1);
                paintArrow(g, focused);
                g.setColor(0);

                if (selectedIndex < 0 || selectedIndex >= items.size()) {
                    return;
                }

                g.drawString((String) items.elementAt(selectedIndex),
                        posX + 2, posY + 2, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    public final void paintOverlay(Graphics g) {
        switch (state) {
            case STATE_LIST:
                int listWidth = width;
                // Two border pixels plus one line per visible row: a 12-pixel font with 6 items
                // shows 4 rows, giving 50.
                int listHeight = 2 + (font.getHeight() * visibleItemCount());
                int listX = posX;
                // the list opens upwards when the box sits in the lower half of the screen
                int listY = (posY >= screenOffset + (screenHeight >> 1))
                        ? posY - listHeight : posY + height;
                g.setColor(0xffffff);
                g.fillRect(listX, listY, listWidth, listHeight);

                g.setColor(0x000000);
                g.drawRect(listX, listY, listWidth - 1, listHeight - 1);

                // The highlight bar sits on the cursor row, counted from topIndex, and stops 6
                // pixels short of the right edge.
                Gradient.fillGradient(g, listX + 1,
                        listY + 1 + (font.getHeight() * (cursorIndex - topIndex)),
                        listWidth - 6,
                        font.getHeight(), 0x0b0d73, 0x0f13a7);
                for (int i = 0; i < visibleItemCount(); i++) {
                    // The highlighted row is drawn in white on the bar; other rows are black.
                    g.setColor(i == cursorIndex - topIndex ? 0xffffff : 0);
                    g.drawString((String) items.elementAt(i + topIndex),
                            listX + 2,
                            listY + 2 + (i * font.getHeight()),
                            Graphics.TOP | Graphics.LEFT);
                }
                scrollBar.setPosition(listX + listWidth
                        - scrollBar.getWidth(), listY);
                // The scrollbar gets the total content height and the scroll offset in pixels,
                // both as rows times the font height.
                scrollBar.paint(g, items.size()
                        * font.getHeight(), topIndex * font.getHeight());
                break;
        }
    }

    /**
     * Opening always starts at the first item, not at selectedIndex.
     */
    public final void setState(int newState) {
        state = newState;
        switch (state) {
            case STATE_LIST:
                cursorIndex = topIndex = 0;
                break;
        }
    }

    public final void addItem(String item) {
        items.addElement(item);
    }

    /**
     * Not checked against the items; paint skips text for an out-of-range value.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Scrolls up when the cursor moves above the first visible row; does nothing at row 0.
     */
    public final void moveUp() {
        if (cursorIndex > 0) {
            cursorIndex--;
            if (cursorIndex < topIndex) {
                topIndex = cursorIndex;
            }
        }
    }

    /**
     * With 6 items, topIndex 0 and cursor 3, moving down gives cursor 4, which is past the 4
     * visible rows, so topIndex becomes 1.
     */
    public final void moveDown() {
        if (cursorIndex < items.size() - 1) {
            cursorIndex++;
            if (cursorIndex >= topIndex + visibleItemCount()) {
                topIndex = cursorIndex - (visibleItemCount() - 1);
            }
        }
    }

    public final int getCursorIndex() {
        return cursorIndex;
    }

    /**
     * Draws a 1-pixel divider before the arrow, then a downward triangle from rows 7, 5, 3 and 1
     * pixels wide, each shifted one pixel right and down.
     */
    private void paintArrow(Graphics g, boolean highlighted) {
        int arrowWidth = 7;
        int boxX = posX + width - 3 - arrowWidth;
        int boxY = posY + ((height - 2 * 2) >> 1);
        g.setColor(highlighted ? 0x000000 : 0x999999);
        g.fillRect(posX + width - 2 * 3 - arrowWidth, posY, 1, height);
        for (int w = arrowWidth; w > 0; w -= 2) {
            g.fillRect(boxX, boxY, w, 1);
            boxX++;
            boxY++;
        }
    }

    /**
     * The popup shows at most 4 rows.
     */
    private int visibleItemCount() {
        return (items.size() > 4) ? 4 : items.size();
    }

    // the opened list and the closed box
    private static final int STATE_LIST = 0;
    private static final int STATE_COMBO = 1;
}
