/*
 * Checks startup: the splash screen and then the start page when the portal answers, and the error
 * page when nothing listens on the port.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void showsTheSplashThenTheStartPage() throws Exception {
        phone = new Phone(true);
        phone.page("index.html", "<html><head><title>Start</title></head><body>Hello there</body></html>");
        phone.start("/index.html");
        // A key pressed before the canvas hosts the browser is ignored.
        new SoftKeys().keyPressed(Canvas.KEY_NUM1);
        // The splash text is painted before the start page replaces it.
        phone.waitForText("Browser Loading the start page...");
        phone.waitForText("Start Hello there");
        phone.waitForRequest("GET /index.html Cookie: null");
    }

    @Test
    public void showsTheErrorPageWhenTheStartPageFails() throws Exception {
        // With serve false, the port is reserved and then closed, so the connection is refused and
        // the exception text appears on the error page.
        phone = new Phone(false);
        phone.start("/index.html");
        phone.waitForText("Error The page could not be loaded. java.net.ConnectException: Connection refused");
    }
}
