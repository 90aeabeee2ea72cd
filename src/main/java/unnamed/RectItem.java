package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A solid-color rectangle component.
 * <p>
 * Renders a filled rect when {@code color != -1}.
 */
public final class RectItem extends Component {

    /** Fill color for the rectangle (e.g. 0x00FFFFFF). */
    private int color;

    /**
     * Constructs a RectItem with the given bounding dimensions and color.
     *
     * @param w     pixel width
     * @param h     pixel height
     * @param color RGB fill color, or -1 to draw nothing
     */
    public RectItem(final int w, final int h, final int color) {
        // Position fields are left as set by the component base; only the size is given here.
        width       = w;
        height      = h;
        this.color = color;
    }

    /**
     * Paints the fill rectangle in the given color unless it is -1.
     */
    public final void paint(final Graphics g) {
        // -1 is the sentinel for a transparent item, which is why black with full alpha bits can
        // never be drawn.
        if (color != -1) {
            g.setColor(color);
            g.fillRect(posX, posY, width, height);
        }
    }
}
