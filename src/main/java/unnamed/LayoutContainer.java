/*
 * Lays out one row of Components. addItem adds up totalWidth and keeps maxHeight, and layout then
 * uses these totals to place the row within a given width by alignment. Items go left to right,
 * each centred vertically in the row. Overlays get x 0 and the same vertical centring; paint and
 * paintOverlay walk the items only, not the overlays vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LayoutContainer {

    public Vector items;
    public int posX, posY;
    public int totalWidth, maxHeight;
    public int alignment;

    private Vector overlays;

    public LayoutContainer(int align) {
        this.items = new Vector();
        alignment = align;
        overlays = new Vector();
    }

    public final void paint(Graphics g) {
        int count = items.size();
        // Items are drawn in reverse order, so the last one added is drawn first.
        while (count-- != 0) {
            Component comp = (Component) items.elementAt(count);
            comp.paint(g);
        }
    }

    public final void paintOverlay(Graphics g) {
        int count = items.size();
        while (count-- != 0) {
            Component comp = (Component) items.elementAt(count);
            comp.paintOverlay(g);
        }
    }

    public final void addItem(Component comp) {
        // Items must be added before layout, because layout uses the totals kept here.
        items.addElement(comp);
        totalWidth += comp.width;
        if (maxHeight < comp.height) {
            maxHeight = comp.height;
        }
    }

    public final void addOverlay(Component comp) {
        overlays.addElement(comp);
    }

    public final void layout(int x, int y, int width) {
        // Any alignment other than HCENTER or RIGHT is left-aligned. With x 0, width 100 and
        // totalWidth 60, HCENTER gives posX 20 and RIGHT gives 40; a row wider than width gets a
        // negative offset.
        switch (alignment) {
            default:
                posX = x;
                break;
            case Graphics.HCENTER:
                posX = x + ((width - totalWidth) >> 1);
                break;
            case Graphics.RIGHT:
                posX = x + width - totalWidth;
                break;
        }
        posY = y;

        int cx = posX;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Component comp = (Component) items.elementAt(i);
            comp.posX = cx;
            // Centres vertically: a 10-pixel component in a 16-pixel row is shifted down 3.
            comp.posY = posY + ((maxHeight - comp.height) >> 1);
            cx += comp.width;
        }
        count = overlays.size();
        for (int i = 0; i < count; i++) {
            Component comp = (Component) overlays.elementAt(i);
            comp.posX = 0;
            comp.posY = posY + ((maxHeight - comp.height) >> 1);
        }
    }
}
