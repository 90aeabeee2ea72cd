package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the SoftKeys canvas hosting the Browser and drives both from a timer thread.
 */
public final class MocoBrowserMIDlet extends MIDlet implements Runnable {

    public static MocoBrowserMIDlet instance;

    private SoftKeys canvas;
    private Browser browser;
    private boolean running;

    public MocoBrowserMIDlet() {
        // Set in the constructor so the static getProperty and exit work from the start.
        instance = this;
    }

    protected final void startApp() {
        canvas = new SoftKeys();
        Display.getDisplay(this).setCurrent(canvas);
        browser = new Browser(canvas.getWidth(), canvas.getHeight());
        canvas.setScene(browser);
        browser.start();
        // running is set before the thread starts so that its loop does not end at once.
        running = true;
        new Thread(this).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Ends the tick loop after its current pass.
        running = false;
    }

    /**
     * Every TICK milliseconds passes the elapsed time to the canvas and the browser and repaints.
     */
    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
            long now = System.currentTimeMillis();
            // The measured time is passed, not TICK, as sleeping and the work can take longer.
            canvas.tick((int) (now - last));
            browser.tick((int) (now - last));
            canvas.repaint();
            last = now;
        }
    }

    /**
     * A property of the application descriptor, or null.
     */
    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    public static void exit() {
        // destroyApp first stops the tick loop, then the MIDlet is reported destroyed.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Milliseconds between ticks, about 25 per second.
     */
    private static final int TICK = 40;
}
