/*
 * Drawable element whose position and size fields are set by layout code; overlays draw nothing
 * unless a subclass overrides paintOverlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {

    int posX, posY, width, height;

    public abstract void paint(Graphics g);

    public void paintOverlay(Graphics g) {
    }
}
