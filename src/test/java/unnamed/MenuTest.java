/*
 * Tests the browser's menu on a simulated phone; judging by the pages that follow, entries 0 to 4
 * are Back, Home, Refresh, Help and Exit. A ServerSocket on a free port acts as a slow server for
 * the late link, so the test decides when its answer arrives and can cancel a load in progress.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private Phone phone;
    private ServerSocket slow;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
        slow = new ServerSocket(0);
        phone.page("index.html", "<html><head><title>Home</title></head><body><a href=\"two.html\">next</a> "
                + "<a href=\"http://portal.example:" + slow.getLocalPort() + "/late.html\">late</a></body></html>");
        phone.page("two.html", "<html><head><title>Two</title></head><body>second page</body></html>");
        phone.start("/index.html");
        phone.waitForText("Home next");
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
        slow.close();
    }

    @Test
    public void backHomeRefreshHelp() throws Exception {
        phone.press("SELECT");
        phone.waitForText("Two second page");
        phone.menu(0);
        phone.waitForText("Home next");
        phone.press("SELECT");
        phone.waitForText("Two second page");
        phone.menu(2);
        // two.html was loaded twice by following the link, so a third request shows that Refresh
        // fetched it again.
        phone.waitFor(() -> phone.count("GET /two.html Cookie: null") == 3);
        phone.menu(3);
        phone.waitForText("Help Keys");
        phone.menu(0);
        phone.waitForText("Two second page");
        phone.menu(1);
        phone.waitForText("Home next");
    }

    @Test
    public void backCancelsALoadInProgress() throws Exception {
        String page = "<html><head><title>Late</title></head><body>too late</body></html>";
        byte[] answer = ("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.wap.xhtml+xml\r\n"
                + "Content-Length: " + page.length() + "\r\n\r\n" + page).getBytes("UTF-8");
        phone.press("DOWN");
        phone.press("SELECT");
        try (Socket request = slow.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
            // Reads the request headers up to the blank line, so Back is chosen while the request
            // is known to be waiting.
            while (in.readLine().length() > 0) {
            }
            phone.menu(0);
            request.getOutputStream().write(answer);
        }
        Thread.sleep(1000);
        // The late answer is dropped and the page stays, without going back in the history.
        assertTrue(phone.screen().text().startsWith("Home next late"));
        // index.html was fetched only once, at start: Back dropped the load instead of reloading
        // the page before.
        assertEquals(1, phone.count("GET /index.html Cookie: null"));

        // A page asked for after Back, while the cancelled load still runs, loads once that ends.
        phone.press("SELECT");
        try (Socket request = slow.accept()) {
            phone.menu(0);
            phone.menu(1);
            request.getOutputStream().write(answer);
        }
        Phone.waitFor(() -> phone.count("GET /index.html Cookie: null") == 2);

        // A cancel that comes before the loader's thread has started leaves the loader ready.
        HttpLoader loader = new HttpLoader();
        loader.enqueue(phone.url("/two.html"), null);
        loader.cancel();
        // Waits for the cancelled load to stop before resume lets the same loader take the next
        // request, which must reach PROCESSED.
        Phone.waitFor(() -> loader.getState() != HttpLoader.PROCESSING);
        loader.resume();
        loader.enqueue(phone.url("/two.html"), null);
        Phone.waitFor(() -> loader.getState() == HttpLoader.PROCESSED);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.menu(4);
        phone.waitFor(phone::ended);
    }
}
