/*
 * Loads one page that uses headings, bold, italic, coloured spans, centring, line breaks, a rule,
 * a list, a table and a background colour and image. It then checks the fonts, colours, positions,
 * fills and images recorded in the painted Screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class PageTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void showsAStyledPage() throws Exception {
        phone = new Phone(true);
        // The background image must be in the temporary site folder so the portal can serve it.
        phone.copy("logo.png");
        phone.page("index.html", "<html><head><title>Styled</title></head>"
                + "<body style=\"background-color:#ffffee; background-image: url(logo.png)\">"
                + "<h1>Big</h1><p>plain <b>bold</b> <i>italic</i> <span style=\"color:#c00\">red</span>"
                + " <span style=\"color:#00ff00\">green</span></p><p align=\"center\">middle</p>"
                + "line one<br/>line two<hr/><ul><li>item</li></ul>"
                + "<table><tr><td>cell one</td></tr><tr><td>cell two</td></tr></table></body></html>");
        phone.start("/index.html");
        // The returned screen is the painting whose text matched, and every assertion below reads
        // that same painting.
        Phone.Screen screen = phone.waitForText("Styled Big plain bold italic red green middle line one line two item cell one cell two");

        Font big = screen.find("Big").font;
        assertTrue(big.isBold() && big.getSize() == Font.SIZE_LARGE);
        assertTrue(screen.find("bold").font.isBold() && !screen.find("plain").font.isBold());
        assertTrue(screen.find("italic").font.isItalic());
        assertEquals(0x000000, screen.find("plain").color);
        assertEquals(0xCC0000, screen.find("red").color);
        assertEquals(0x00FF00, screen.find("green").color);
        // The centred paragraph starts more than 30 pixels to the right of the left-aligned text.
        assertTrue(screen.find("middle").x > screen.find("plain").x + 30);
        assertTrue(screen.find("two").y > screen.find("one").y);
        int width = phone.canvas().getWidth();
        int height = phone.canvas().getHeight();
        assertTrue(hasFill(screen, 0, 0, width, height, 0xFFFFEE));
        // Images are matched only by size, because Screen keeps the Image objects and not where
        // they were drawn.
        assertTrue(screen.hasImage(24, 16));
        assertTrue(screen.hasImage(7, 7));
        // An x of -1 skips the position check: a one-pixel-high grey fill, 7 pixels narrower than
        // the canvas, must exist somewhere.
        assertTrue(hasFill(screen, -1, -1, width - 7, 1, 0x999999));
    }

    /**
     * A negative x matches a fill at any position, so only its size and colour are compared.
     */
    private static boolean hasFill(Phone.Screen screen, int x, int y, int width, int height, int color) {
        for (int[] fill : screen.fills) {
            if ((x < 0 || fill[0] == x && fill[1] == y) && fill[2] == width && fill[3] == height && fill[4] == color) {
                return true;
            }
        }
        return false;
    }
}
