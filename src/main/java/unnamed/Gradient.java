package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical gradient fill utility drawing the gradient in 2-pixel bands.
 */
public final class Gradient {

    /**
     * Fills a rectangular area with a vertical gradient from {@code start}
     * to {@code end} as solid RGB colors.
     * <p>
     * Alpha channels of the argument colors are ignored (stripped to
     * RGB-only).
     *
     * @param g      target graphics context
     * @param x      left edge of the fill region
     * @param y      top edge of the fill region
     * @param width  width in pixels
     * @param height total height in pixels; an odd last row is filled separately
     * @param start  start color
     * @param end    end color
     */
    public static void fillGradient(final Graphics g, final int x, final int y, final int width, final int height, final int start, final int end) {
        final int startR = (start >> 16) & 0xFF;
        final int startG = (start >> 8) & 0xFF;
        final int startB = start & 0xFF;
        final int endR   = (end >> 16) & 0xFF;
        final int endG   = (end >> 8) & 0xFF;
        final int endB   = end & 0xFF;
        // Differences may be negative for a darkening gradient; the division below keeps the sign.
        final int diffR  = endR - startR;
        final int diffG  = endG - startG;
        final int diffB  = endB - startB;
        int tempR = startR;
        int tempG = startG;
        int tempB = startB;
        final int half = height >> 1;
        // Each pass paints a 2-pixel band, so height 7 gives 3 bands plus a last single row.
        for (int p = 0; p < half; ++p) {
            // Band p gets step p, so with half 4 the bands get steps 0,1,2,3 out of 3.
            if (half > 1) {
                tempR = (diffR * p) / (half - 1) + startR;
                tempG = (diffG * p) / (half - 1) + startG;
                tempB = (diffB * p) / (half - 1) + startB;
            }
            g.setColor((tempR << 16) | (tempG << 8) | tempB);
            g.fillRect(x, y + p * 2, width, 2);
        }
        // An odd height fills the last row with the colour computed after the final band.
        if ((height & 0x1) == 0x1) {
            g.setColor((tempR << 16) | (tempG << 8) | tempB);
            g.fillRect(x, y + height - 1, width, 1);
        }
    }
}
