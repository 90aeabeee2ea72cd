package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thin vertical bar whose thumb shows which part of the total height is in view; the bar's own
 * height is the visible part. Nothing is painted while everything is in view.
 */
public final class Scrollbar {

    private int x, y, height;

    public Scrollbar(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    public final int getWidth() {
        return WIDTH;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics g, int totalHeight, int position) {
        if (totalHeight <= height) {
            return;
        }
        // The clip keeps the thumb's extra pixel inside the bar and is not restored.
        g.setClip(x, y, WIDTH, height);
        g.setColor(0xDDDDDD);
        g.fillRect(x, y, WIDTH, height);
        // The thumb covers the share of the bar that the view covers of the total height.
        g.setColor(0x0F13A7);
        // Example: height 100, total 400, position 200 puts the thumb at y + 50, 26 pixels tall;
        // the +1 keeps a short thumb visible.
        g.fillRect(x + 1, y + position * height / totalHeight, WIDTH - 2, height * height / totalHeight + 1);
    }

    private static final int WIDTH = 5;
}
