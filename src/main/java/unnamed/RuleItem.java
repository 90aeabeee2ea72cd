package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The horizontal rule of an hr tag: a grey line one pixel high, centered in a 5-pixel row.
 */
public final class RuleItem extends Component {

    public RuleItem(int width) {
        this.width = width;
        height = 5;
    }

    public final void paint(Graphics g) {
        g.setColor(0x999999);
        // posY + 2 puts the line in the middle of the five rows, two above and two below.
        g.fillRect(posX, posY + 2, width, 1);
    }
}
