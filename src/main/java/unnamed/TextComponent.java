/*
 * Draws the background fill and underline of a text run; the text itself is not drawn here. The
 * initial width is one space of the font and the height is the font height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextComponent extends Component {

    public Font font;
    public int savedUnderlineColor, savedBackgroundColor;
    public boolean underlined;
    int backgroundColor;
    int underlineColor;

    public TextComponent(int style, int size, boolean underlined) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        width = font.charWidth(' ');
        height = font.getHeight();
        // 0xffffffff means no background; paint skips the fill while this value is set.
        backgroundColor = 0xffffffff;
        this.underlined = underlined;
    }

    public final void paint(Graphics g) {
        if (backgroundColor != 0xffffffff) {
            g.setColor(backgroundColor);
            g.fillRect(posX, posY, width, height);
        }
        if (underlined) {
            g.setColor(underlineColor);
            // The underline is a 1-pixel line two pixels above the bottom edge.
            g.fillRect(posX, posY + height - 2, width, 1);
        }
    }
}
