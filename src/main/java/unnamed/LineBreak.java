package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Ends a line of the page; its height is the least height of that line. Paints nothing.
 */
public final class LineBreak extends Component {

    public LineBreak(int height) {
        this.height = height;
    }

    /**
     * Nothing to draw: the break only affects layout.
     */
    public final void paint(Graphics g) {
    }
}
