/*
 * Base for interactive form elements that take key events and own a list of child Components whose
 * combined vertical extent layoutBounds computes.
 */
package unnamed;

import java.util.Vector;

public abstract class Control {

    public String id;

    public int top, height;

    public Vector children = new Vector();

    public abstract boolean handleKey(int keyCode);

    public abstract boolean handleKeyRepeat(int keyCode);

    public abstract void setLayoutMode(int layoutMode);

    public abstract void setEnabled(boolean enabled);

    /**
     * Advances the control by the elapsed milliseconds; does nothing unless a control animates.
     */
    public void update(int deltaTime) {
    }

    /**
     * Sets top to the smallest child posY and height to the span down to the lowest child bottom;
     * children must be Components. For example, children at posY 10 with height 5 and at posY 12
     * with height 20 give top 10 and height 22.
     */
    public final void layoutBounds() {
        int minTop = Integer.MAX_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        int count = children.size();
        while (count-- != 0) {
            Component comp = (Component) children.elementAt(count);
            if (minTop > comp.posY) {
                minTop = comp.posY;
            }
            if (maxBottom < comp.posY + comp.height) {
                maxBottom = comp.posY + comp.height;
            }
        }
        top = minTop;
        height = maxBottom - minTop;
    }
}
