/*
 * Pop-up command menu with five fixed labels that the Browser shows and hides. paint draws it
 * upward from the anchor point (x, y), on the left screen edge or ending just left of x.
 * keyPressed moves the highlighted row with wrap-around and passes the chosen label to
 * owner.handleCommand. setVisible also swaps the soft key labels, so showing and hiding must go
 * through it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoftKeyMenu {
    private Browser owner;
    private int x;
    private int y;
    private Vector labels;
    private boolean visible;
    private int width;
    private int height;
    private Font font;
    private int selectedIndex;
    private boolean leftSide;

    public SoftKeyMenu(Browser owner, int x, int y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        visible = false;
        labels = new Vector();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        addLabel("Back");
        addLabel("Home");
        addLabel("Refresh");
        addLabel("Help");
        addLabel("Exit");

        // The side comes from an application property: only the exact value "left" selects the
        // left edge, and a missing property gives the right side.
        leftSide = "left".equals(MocoBrowserMIDlet.getProperty("MocoSpace-Softkey-Menu-Position"));
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // The bottom edge sits at the anchor y. On the right side the box ends one pixel left of
        // the anchor x.
        int x = leftSide ? 0 : this.x - width - 1;
        int y = this.y - height;
        g.setClip(x, y, width, height);

        g.setColor(0xEEEEEE);
        g.fillRect(x, y + 1, width, height - 1);
        // The highlight band is one row high (font height + 2) and lies at the selected row's
        // offset, matching the text rows below.
        Gradient.fillGradient(g, x, y + 1 + selectedIndex * (font.getHeight() + 2), width, font.getHeight() + 2, 0x0B0D73, 0x0F13A7);
        g.setFont(font);

        for (int i = 0, j = labels.size(); i < j; i++) {
            g.setColor(i == selectedIndex ? 0xFFFFFF : 0x000000);
            g.drawString((String) labels.elementAt(i), x + 10, y + 2 + i * (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x000000);
        g.fillRect(x, y, width, 1);
        // The vertical border is drawn on the edge that faces the rest of the screen.
        g.fillRect(leftSide ? x + width - 1 : x, y, 1, height);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (this.visible) {
            // Each opening starts with the highlight on the first entry.
            selectedIndex = 0;
            SoftKeys.setLeftLabel("Cancel");
            SoftKeys.setRightLabel("Select");
        } else {
            SoftKeys.setLeftLabel("Select");
            SoftKeys.setRightLabel("Menu");
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    private void addLabel(String label) {
        labels.addElement(label);
        // Width grows to the widest label plus 25 pixels, which leaves room for the 10-pixel text
        // indent. Height adds one row per label.
        int w = font.stringWidth(label) + 25;
        if (width < w) {
            width = w;
        }
        height += font.getHeight() + 2;
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.FIRE:
        // The right soft key selects like FIRE; the left one only closes the menu.
        case Integer.MIN_VALUE + 1:
            // The menu is hidden and the soft key labels are reset before the owner handles the
            // command.
            setVisible(false);
            owner.handleCommand((String) labels.elementAt(selectedIndex));
            break;
        case Integer.MIN_VALUE:
            setVisible(false);
            break;
        case Canvas.DOWN:
            // Wraps around: with 5 labels, DOWN from index 4 gives 0.
            selectedIndex = (selectedIndex + 1) % labels.size();
            break;
        case Canvas.UP:
            // Adding size first keeps the remainder non-negative: UP from 0 gives (0 + 5 − 1) % 5
            // = 4.
            selectedIndex = (selectedIndex + labels.size() - 1) % labels.size();
            break;
        }
    }
}
