package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the portal stand-in on a free port serving a test site folder, and the MIDlet in
 * MicroEmulator's headless host, driven through the device's buttons and read back by painting.
 */
final class Phone {

    final File site;
    final int port;
    /**
     * Synchronized, because the reader thread adds lines while the test reads them.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private Process portal;

    /** Starts the stand-in; with serve false the port stays closed. */
    Phone(boolean serve) throws Exception {
        site = Files.createTempDirectory("site").toFile();
        // Binding port 0 gets a free port. It is closed again so the portal process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With serve false nothing listens on the port, so the MIDlet's connections are refused.
        if (serve) {
            // Runs Portal.java as a single source file with this JVM's java, relative to the
            // working directory.
            portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/portal/Portal.java", "" + port, site.getPath()).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(portal.getInputStream()));
            // The first line is the startup banner. Waiting for it means the server listens before
            // the MIDlet asks, and it stays out of requests.
            out.readLine();
            Thread reader = new Thread(() -> {
                try {
                    // Each further line is one request, "METHOD URI Cookie: value".
                    for (String line; (line = out.readLine()) != null;) {
                        requests.add(line);
                    }
                } catch (Exception e) {
                }
            });
            // Daemon, so a blocked read never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    String url(String path) {
        return "http://portal.example:" + port + path;
    }

    void page(String name, String body) throws Exception {
        File file = new File(site, name);
        // Names with folders, such as dir/page.html, need their folders made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    void copy(String name) throws Exception {
        // Files.copy throws if the file is already in the site.
        Files.copy(Paths.get("stubs/portal/site", name), new File(site, name).toPath());
    }

    /** Starts the MIDlet with the build's descriptor, its start page moved to this port. */
    void start(String startPath) throws Exception {
        // If the descriptor holds no such URL, the replace changes nothing and the MIDlet starts
        // at the build's own URL.
        String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/browser.jad")), StandardCharsets.UTF_8)
                .replace("http://portal.example:8080/index.html", url(startPath));
        File file = new File(site, "browser.jad");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jad.getBytes(StandardCharsets.UTF_8));
        }
        // Cleared so the wait below sees this test's MIDlet, not the last test's.
        MocoBrowserMIDlet.instance = null;
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", file.getPath(), "unnamed.MocoBrowserMIDlet"});
        waitFor(() -> MocoBrowserMIDlet.instance != null
                && Display.getDisplay(MocoBrowserMIDlet.instance).getCurrent() instanceof SoftKeys);
    }

    /** Ends the MIDlet, if it still runs, and the stand-in. */
    void stop() {
        // A MIDlet that has already ended, as after a platform request, is not exited again.
        if (MocoBrowserMIDlet.instance != null && !ended()) {
            MocoBrowserMIDlet.exit();
        }
        if (portal != null) {
            portal.destroy();
        }
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(MocoBrowserMIDlet.instance) == null;
    }

    SoftKeys canvas() {
        return (SoftKeys) Display.getDisplay(MocoBrowserMIDlet.instance).getCurrent();
    }

    /** Presses and releases a button of the device by its name: UP, DOWN, LEFT, RIGHT, SELECT, 0-9, ASTERISK. */
    void press(String name) throws Exception {
        hold(name, 0);
        // The pause lets the MIDlet handle the key before the next one comes.
        Thread.sleep(100);
    }

    private static J2SEButton button(String name) {
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Keeps a button pressed for this long, then releases it. */
    void hold(String name, int millis) throws Exception {
        J2SEButton button = button(name);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // '\0' stands for no typed character.
        input.buttonPressed(button, '\0');
        Thread.sleep(millis);
        input.buttonReleased(button, '\0');
    }

    /** Presses the soft key that shows this label, wherever the device has put it. */
    void softKey(String label) throws Exception {
        // The label may appear only after a screen change, so this waits up to the usual ten
        // seconds.
        waitFor(() -> softButton(label) != null);
        press(softButton(label).getName());
    }

    private static SoftButton softButton(String label) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton soft = (SoftButton) button;
            // Soft buttons with no command are skipped.
            if (soft.getCommand() != null && soft.getCommand().getLabel().equals(label)) {
                return soft;
            }
        }
        return null;
    }

    /** Opens the menu and runs its entry at this index: 0 Back, 1 Home, 2 Refresh, 3 Help, 4 Exit. */
    void menu(int entry) throws Exception {
        softKey("Menu");
        // Assumes the menu opens on its first entry.
        for (int i = 0; i < entry; i++) {
            press("DOWN");
        }
        softKey("Select");
    }

    /** What the screen shows now, painted whole. */
    Screen screen() {
        Screen screen = new Screen();
        Browser.markDirty();
        canvas().paint(screen);
        return screen;
    }

    /** Waits until the screen's text holds all these words in this order. */
    Screen waitForText(String text) throws Exception {
        final Screen[] last = new Screen[1];
        try {
            // last keeps the final painting, so the timeout message shows what was on screen.
            waitFor(() -> (last[0] = screen()).text().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in: " + last[0].text());
        }
        return last[0];
    }

    void waitForRequest(String line) throws Exception {
        try {
            waitFor(() -> requests.contains(line));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + line + "\" in: " + requests);
        }
    }

    int count(String line) {
        // The copy is counted, since the reader thread may add lines during counting.
        return Collections.frequency(new ArrayList<String>(requests), line);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to ten seconds. The condition is tested before the deadline, so
        // a last true result still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** A string painted on the screen, where, in which colour and font. */
    static final class Drawn {
        String text;
        int x, y, color;
        Font font;
    }

    /** A Graphics that keeps the strings, filled rectangles and images painted on it. */
    static final class Screen extends Graphics {
        final List<Drawn> strings = new ArrayList<Drawn>();
        final List<int[]> fills = new ArrayList<int[]>();
        final List<Image> images = new ArrayList<Image>();
        private int color;
        private Font font = Font.getDefaultFont();
        /**
         * A 1000 by 1000 clip until the painter sets its own.
         */
        private int[] clip = {0, 0, 1000, 1000};

        public void setColor(int color) {
            // The mask drops alpha, so colours compare as 0xRRGGBB.
            this.color = color & 0xFFFFFF;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public void drawString(String s, int x, int y, int anchor) {
            Drawn drawn = new Drawn();
            drawn.text = s;
            drawn.x = x;
            drawn.y = y;
            drawn.color = color;
            drawn.font = font;
            strings.add(drawn);
        }

        /** Keeps a fill whose top left corner is inside the clip. */
        public void fillRect(int x, int y, int width, int height) {
            // Only the top left corner is tested, so a fill starting outside the clip is dropped
            // even if it reaches inside.
            if (x >= clip[0] && y >= clip[1] && x < clip[0] + clip[2] && y < clip[1] + clip[3]) {
                fills.add(new int[] {x, y, width, height, color});
            }
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            // Only the image is kept, not where it was drawn.
            images.add(image);
        }

        public void setClip(int x, int y, int width, int height) {
            clip = new int[] {x, y, width, height};
        }

        public int getClipX() {
            return clip[0];
        }

        public int getClipY() {
            return clip[1];
        }

        public int getClipWidth() {
            return clip[2];
        }

        public int getClipHeight() {
            return clip[3];
        }

        /**
         * Outlines and arcs are not recorded, so tests cannot check them.
         */
        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawArc(int x, int y, int width, int height, int start, int angle) {
        }

        public void fillArc(int x, int y, int width, int height, int start, int angle) {
        }

        /** The painted strings from top to bottom and left to right, joined by spaces. */
        String text() {
            List<Drawn> sorted = new ArrayList<Drawn>(strings);
            // Ordered by y first, so strings of different heights on one line can come out of
            // their left-to-right order.
            sorted.sort((a, b) -> a.y != b.y ? a.y - b.y : a.x - b.x);
            StringBuilder b = new StringBuilder();
            for (Drawn drawn : sorted) {
                b.append(b.length() > 0 ? " " : "").append(drawn.text);
            }
            return b.toString();
        }

        Drawn find(String text) {
            // The first match in painting order, not in text() order.
            for (Drawn drawn : strings) {
                if (drawn.text.equals(text)) {
                    return drawn;
                }
            }
            throw new AssertionError("no \"" + text + "\" in: " + text());
        }

        boolean hasImage(int width, int height) {
            for (Image image : images) {
                if (image.getWidth() == width && image.getHeight() == height) {
                    return true;
                }
            }
            return false;
        }
    }
}
