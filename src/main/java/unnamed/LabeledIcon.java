/*
 * Icon with optional padding, border and small caption, sized when it is built. Its width is the
 * icon plus padding on each side, and a caption adds one gap pixel plus the text width and raises
 * the height to at least the font height. paint draws the border as nested rectangles, then the
 * icon, then the caption in the bottom-right corner.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LabeledIcon extends Component {

    private Image icon;
    private String name;
    private String label;
    private int padding;
    private Font font;
    private int borderColor;

    public LabeledIcon(String name, Image icon, String text, int padding) {
        this.name = name;
        this.icon = icon;
        this.padding = padding;
        // 0xffffffff means no border; paint skips the border while this value is set.
        borderColor = 0xffffffff;
        width = icon.getWidth() + (2 * this.padding);
        height = icon.getHeight() + 2 * this.padding;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.label = text;
        if (this.label != null) {
            width += 1 + font.stringWidth(this.label);
            if (height < font.getHeight()) {
                height = font.getHeight();
            }
        }
    }

    /**
     * Leaves name and caption null; setIcon computes the size.
     */
    public LabeledIcon(Image icon, int padding) {
        this.padding = padding;
        borderColor = 0xffffffff;
        setIcon(icon);
    }

    /**
     * Recomputes the size from the icon and padding alone and drops the caption, since its width
     * would no longer be counted.
     */
    public final void setIcon(Image icon) {
        this.icon = icon;
        width = icon.getWidth() + (2 * this.padding);
        height = icon.getHeight() + 2 * this.padding;
        label = null;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void paint(Graphics g) {
        if (this.padding > 0 && borderColor != 0xffffffff) {
            g.setColor(borderColor);
            // One rectangle for each padding pixel, each inset by one: with padding 2 and width
            // 20, rectangles start at offsets 0 and 1 with widths 19 and 17.
            for (int i = 0; i < this.padding; i++) {
                g.drawRect(posX + i, posY + i, width - 1 - i * 2, height - 1 - i * 2);
            }
        }
        if (icon != null) {
            g.drawImage(icon, posX + this.padding, posY + this.padding, Graphics.TOP | Graphics.LEFT);
        }
        if (label != null) {
            g.setColor(0x000000);
            g.setFont(font);
            // Anchored bottom-right inside the padding, so the caption ends at the right edge,
            // beside the icon.
            g.drawString(label, posX + width - 1 - this.padding, posY + height - 1 - this.padding, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
}
