/*
 * Checks image loading on a simulated phone and the GIF decoder on its own. The first test serves
 * a page of images that fail, redirect, decode or come from the jar, and checks their placeholders
 * and that a reload fetches only the missing one again. The other two encode a BufferedImage as
 * GIF with the JDK writer, feed the bytes to ImageDecoder and compare its pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ImageTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
        phone.copy("logo.png");
        phone.copy("flag.gif");
        // An image that does not decode, and one that the portal moved (a wrapped 302, relative).
        phone.page("bad.png", "not a picture");
        phone.page("moved.bin", "HTTP 302 Found\r\nLocation: img/logo.png\r\n\r\n");
        // The redirect's relative Location img/logo.png resolves against the site root, so the
        // logo is also copied there.
        new File(phone.site, "img").mkdirs();
        Files.copy(Paths.get("stubs/portal/site/logo.png"), new File(phone.site, "img/logo.png").toPath());
        phone.page("index.html", "<html><head><title>Pictures</title></head><body>"
                + "<img src=\"bad.png\" alt=\"bad\"/> <img src=\"moved.bin\" alt=\"moved\"/>"
                + " <img src=\"logo.png\" alt=\"png\"/> <img src=\"flag.gif\" alt=\"gif\"/>"
                + " <img src=\"png:///dot.png\" alt=\"jar\"/> <img src=\"gone.png\" alt=\"missing\"/>"
                + " <a href=\"index.html\">again</a></body></html>");
        phone.start("/index.html");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void imagesLoadAfterThePageFromTheCache() throws Exception {
        phone.waitForRequest("GET /gone.png Cookie: null");
        Phone.waitFor(() -> phone.screen().hasImage(24, 16) && phone.screen().hasImage(7, 7) && hasFlag(phone.screen()));
        // The missing image and the one that does not decode stay placeholders with their alt text.
        phone.waitForText("missing");
        phone.waitForText("bad");
        // Two images are 24 wide: logo.png and the one reached through moved.bin's redirect to the
        // same file.
        Phone.waitFor(() -> phone.screen().images.stream().filter(image -> image.getWidth() == 24).count() == 2);
        // SELECT follows the page's one link and reloads index.html; only gone.png is fetched
        // again, while logo.png and flag.gif stay at one request each because they come from the
        // cache.
        phone.press("SELECT");
        phone.waitFor(() -> phone.count("GET /gone.png Cookie: null") == 2);
        Phone.waitFor(() -> phone.screen().hasImage(24, 16));
        assertEquals(1, phone.count("GET /logo.png Cookie: null"));
        assertEquals(1, phone.count("GET /flag.gif Cookie: null"));
    }

    @Test
    public void decodesATransparentColour() throws Exception {
        // Index 1 is the transparent entry of the colour model below, so its pixels come back
        // green with alpha zero, 0x0000FF00, since ImageDecoder masks off the top byte.
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        byte[] r = new byte[4], g = new byte[4], b = new byte[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (byte) (colors[i] >> 16);
            g[i] = (byte) (colors[i] >> 8);
            b[i] = (byte) colors[i];
        }
        BufferedImage source = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(2, 4, r, g, b, 1));
        // Pixel i sits at column i % 5, row i / 5, the row-major order of the decoded array, and
        // takes colour index i % 4.
        for (int i = 0; i < 15; i++) {
            source.getRaster().setSample(i % 5, i / 5, 0, i % 4);
        }
        int[] decoded = decode(source, false);
        for (int i = 0; i < 15; i++) {
            assertEquals(i % 4 == 1 ? 0x0000FF00 : 0xFF000000 | colors[i % 4], decoded[i]);
        }
    }

    @Test
    public void decodesInterlacedRowsWithManyColours() throws Exception {
        // Enough random pixels to fill the 12-bit code table, so that the encoder clears it.
        BufferedImage source = new BufferedImage(100, 93, BufferedImage.TYPE_BYTE_INDEXED);
        Random random = new Random(7);
        for (int y = 0; y < 93; y++) {
            for (int x = 0; x < 100; x++) {
                // Rows 70 to 92 take index y, one flat colour per row, so a misplaced interlaced
                // row shows as a wrong pixel; 93 rows, not a multiple of 8, make the passes end
                // unevenly.
                source.getRaster().setSample(x, y, 0, y < 70 ? random.nextInt(256) : y);
            }
        }
        int[] decoded = decode(source, true);
        for (int i = 0; i < decoded.length; i++) {
            assertEquals("pixel " + i, source.getRGB(i % 100, i / 100), decoded[i]);
        }
    }

    // The decoded GIF is red at the top; the placeholder of the missing image, also 16 wide, is grey.
    private static boolean hasFlag(Phone.Screen screen) {
        int[] pixel = new int[1];
        for (Image image : screen.images) {
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            if (image.getWidth() == 16 && pixel[0] == 0xFFFF0000) {
                return true;
            }
        }
        return false;
    }

    private static int[] decode(BufferedImage source, boolean interlaced) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // The JDK GIF writer interlaces when progressive mode is on, which the assertion below
        // checks.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        writer.write(null, new IIOImage(source, null, null), param);
        out.close();
        byte[] gif = bytes.toByteArray();
        // The image descriptor (0x2C, left 0, top 0, width, height, flags) has the interlace flag as asked.
        int at = 0;
        // Matches the descriptor byte 0x2C, the zero low bytes of left and top, and the width's
        // low byte at offset 5; the flags byte is at offset 9, after two bytes each of left, top,
        // width and height.
        while (gif[at] != 0x2C || gif[at + 1] != 0 || gif[at + 3] != 0 || gif[at + 5] != (byte) source.getWidth()) {
            at++;
        }
        assertEquals(interlaced, (gif[at + 9] & 0x40) != 0);
        ImageDecoder decoder = new ImageDecoder();
        decoder.setData(gif);
        Image image = decoder.getImage();
        int[] argb = new int[source.getWidth() * source.getHeight()];
        // The scan length equals the width, so the array is row-major, like the indices the tests
        // compute.
        image.getRGB(argb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return argb;
    }
}
