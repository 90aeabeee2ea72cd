package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One word of a page. underlineColor is also the text colour; savedUnderlineColor and
 * savedBackgroundColor keep the page's colours while a link swaps them on focus.
 */
public final class TextCell extends Component {

    private String text;
    private Font font;
    public boolean underlined;
    int underlineColor;
    int backgroundColor;
    int savedUnderlineColor;
    int savedBackgroundColor;

    /**
     * The style is the MIDP font style: 0 plain, 1 bold, 2 italic, 3 both.
     */
    public TextCell(StringBuffer text, int style, int size, int color, int background, boolean underlined) {
        // The other constructor sets size and colour and clears the background, so the background
        // is set after it.
        this(text.toString(), Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, underlined);
        backgroundColor = background;
        savedBackgroundColor = background;
    }

    public TextCell(String text, Font font, int underlineColor, boolean underlined) {
        this.text = text;
        this.font = font;
        this.underlineColor = underlineColor;
        savedUnderlineColor = underlineColor;
        // 0xffffffff means no background is filled.
        backgroundColor = 0xffffffff;
        savedBackgroundColor = 0xffffffff;
        this.underlined = underlined;
        // The cell is exactly its text's size in the font, with no padding.
        width = font.stringWidth(text);
        height = font.getHeight();
    }

    public final void paint(Graphics g) {
        if (backgroundColor != 0xffffffff) {
            g.setColor(backgroundColor);
            g.fillRect(posX, posY, width, height);
        }
        g.setColor(underlineColor);
        g.setFont(font);
        g.drawString(text, posX, posY, Graphics.LEFT | Graphics.TOP);
        if (underlined) {
            // The underline is one pixel high, two pixels above the bottom, in the text colour.
            g.fillRect(posX, posY + height - 2, width, 1);
        }
    }

    public final String getText() {
        return text;
    }

    public final Font getFont() {
        return font;
    }
}
