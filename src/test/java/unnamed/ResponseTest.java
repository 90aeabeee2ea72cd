/*
 * Checks what the browser does with answers that are not plain pages: a refresh meta tag, content
 * it cannot show, and a body that carries its own status line and headers. The last test drives
 * HttpLoader directly to read the inline status, the headers, a malformed header and urlEncode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ResponseTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void aRefreshMetaTagLoadsItsTargetAfterTheDelay() throws Exception {
        phone = new Phone(true);
        // With content "1; url=two.html", the first page must be seen before two.html replaces it
        // about a second later.
        phone.page("wait.html", "<html><head><title>Wait</title><meta http-equiv=\"refresh\" content=\"1; url=two.html\"/>"
                + "</head><body>waiting</body></html>");
        phone.page("two.html", "<html><head><title>Two</title></head><body>arrived</body></html>");
        phone.start("/wait.html");
        phone.waitForText("Wait waiting");
        phone.waitForText("Two arrived");
    }

    @Test
    public void otherContentIsHandedToThePhone() throws Exception {
        phone = new Phone(true);
        phone.copy("notes.txt");
        phone.page("index.html", "<html><head><title>Other</title></head><body><a href=\"notes.txt\">text</a></body></html>");
        List<String> messages = new ArrayList<String>();
        // The headless host reports the MIDlet's URL request as a message, which this listener
        // records.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        phone.start("/index.html");
        phone.waitForText("Other text");
        phone.press("SELECT");
        // Selecting the text link hands its URL to the device, and the MIDlet ends.
        Phone.waitFor(phone::ended);
        Phone.waitFor(() -> messages.contains("MIDlet requests that the device handle the following URL: " + phone.url("/notes.txt")));
    }

    @Test
    public void aWrappedAnswerIsUnwrapped() throws Exception {
        phone = new Phone(true);
        // The Set-Cookie inside the wrapped body is kept, so the Refresh entry (menu index 2)
        // sends inner=1 on the repeated request.
        phone.page("wrapped.bin", "HTTP 200 OK\r\nContent-Type: application/vnd.wap.xhtml+xml\r\nSet-Cookie: inner=1\r\n\r\n"
                + "<html><head><title>Inner</title></head><body>unwrapped</body></html>");
        phone.start("/wrapped.bin");
        phone.waitForText("Inner unwrapped");
        phone.menu(2);
        phone.waitForRequest("GET /wrapped.bin Cookie: inner=1");
    }

    @Test
    public void theInlineStatusAndHeadersWinAndABadHeaderFails() throws Exception {
        phone = new Phone(true);
        // The inline 404 and X-Test header replace the portal's own status and headers; the lookup
        // below uses the lower-case name.
        phone.page("inline.bin", "HTTP 404 Not Found\r\nX-Test: yes\r\n\r\nbody");
        phone.page("bad.bin", "HTTP 200 OK\r\nno colon\r\n\r\n");
        // The loader is used on its own, and the MIDlet is never started in this test.
        HttpLoader loader = new HttpLoader();
        loader.enqueue(phone.url("/inline.bin"), null);
        Phone.waitFor(() -> loader.getState() == HttpLoader.PROCESSED);
        assertEquals(404, loader.getResponseCode());
        assertEquals("yes", loader.getHeader("x-test"));
        assertEquals("body", new String(loader.getBody(), "UTF-8"));
        loader.enqueue(phone.url("/bad.bin"), null);
        // After the first load reaches PROCESSED, the test resumes the loader so it takes the next
        // queued URL.
        loader.resume();
        Phone.waitFor(() -> loader.getState() == HttpLoader.FAILED);
        // A header line without a colon fails the load, and getError gives the exception text.
        assertEquals("java.io.IOException: Malformed inline header line.", loader.getError());
        // A space becomes "+", reserved characters and the newline are percent-encoded, and é
        // becomes the single byte %E9.
        assertEquals("a+b%26c%3D%2F%0A%E9", HttpLoader.urlEncode("a b&c=/\n\u00e9"));
    }
}
