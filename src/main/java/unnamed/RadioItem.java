package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A 12x11 radio button: a round outline, blue while focused, with a black dot when selected.
 */
public final class RadioItem extends Component {
    private boolean selected;
    private boolean enabled;

    public RadioItem() {
        width = 12;
        height = 11;
    }

    public final void paint(Graphics g) {
        g.setColor(enabled ? 0x0000FF : 0x999999);
        // drawArc covers one pixel more than its size, so 10 by 10 fills 11 by 11 of the box.
        g.drawArc(posX, posY, width - 2, height - 1, 0, 360);
        if (selected) {
            g.setColor(0x000000);
            // Inset 3 pixels: 12 - 8 = 4 by 11 - 7 = 4 pixels.
            g.fillArc(posX + 3, posY + 3, width - 8, height - 7, 0, 360);
        }
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
