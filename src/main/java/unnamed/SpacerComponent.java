/*
 * Invisible component that only holds a size; size is not copied into width or height here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpacerComponent extends Component {

    private int size;

    public SpacerComponent(int size) {
        this.size = size;
    }

    public final void paint(Graphics g) {
    }

    public final int getSize() {
        return size;
    }
}
