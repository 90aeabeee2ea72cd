/*
 * Draws a small checkbox at posX/posY inside a 12×11 box whose look depends on two flags set from
 * outside; paint keeps no other state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Component {
    private boolean checked;
    private boolean highlighted;

    public CheckBox() {
        width = 12;
        height = 11;
    }

    public final void paint(Graphics g) {
        // Checked draws the inner square in black plus two nested blue frames around it; unchecked
        // draws only the inner square, in gray. At the default size the inner square is drawRect
        // of 6×6, covering 7×7 pixels.
        if (checked) {
            g.setColor(0x000000);
            g.drawRect(posX + 2, posY + 2, width - 6, height - 5);

            g.setColor(0x0000FF);
            g.drawRect(posX, posY, width - 2, height - 1);
            g.drawRect(posX + 1, posY + 1, width - 4, height - 3);
        } else {
            g.setColor(0x999999);
            g.drawRect(posX + 2, posY + 2, width - 6, height - 5);
        }
        // Highlight fills three layered squares: white 5×5 at offset 3, gray 4×4 at offset 4, then
        // black 3×3 at offset 4. This leaves a one-pixel gray edge on the right and bottom of the
        // black square.
        if (highlighted) {
            g.setColor(0xFFFFFF);
            g.fillRect(posX + 3, posY + 3, width - 7, height - 6);
            g.setColor(0x999999);
            g.fillRect(posX + 4, posY + 4, width - 8, height - 7);
            g.setColor(0x000000);
            g.fillRect(posX + 4, posY + 4, width - 9, height - 8);
        }
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
