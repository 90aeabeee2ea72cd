package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A push button with a label, as a form's submit button; focus draws it in blue.
 */
public final class Focusable extends Component {
    private String label;
    private Font font;
    private boolean focused;

    public Focusable(String label) {
        this.label = label;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Four pixels of padding on each side of the label.
        width = font.stringWidth(label) + 8;
        // Two pixels above and below the label, matching the +2 offset used when the label is
        // drawn.
        height = font.getHeight() + 4;
    }

    public final void paint(Graphics g) {
        if (focused) {
            Gradient.fillGradient(g, posX, posY, width, height, 0x0B0D73, 0x0F13A7);
        } else {
            g.setColor(0xDDDDDD);
            g.fillRect(posX, posY, width, height);
        }
        g.setColor(focused ? 0x000000 : 0x999999);
        // drawRect covers one pixel more than its size, so width-1 and height-1 keep the outline
        // inside the button.
        g.drawRect(posX, posY, width - 1, height - 1);
        g.setColor(focused ? 0xFFFFFF : 0x000000);
        g.setFont(font);
        g.drawString(label, posX + 4, posY + 2, Graphics.LEFT | Graphics.TOP);
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }
}
