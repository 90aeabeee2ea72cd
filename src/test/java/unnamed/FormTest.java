/*
 * Drives the browser with key presses on a simulated phone and checks the query string a form
 * submit sends, through InputField's multi-tap text entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class FormTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    private void keys(String... names) throws Exception {
        for (String name : names) {
            phone.press(name);
        }
    }

    @Test
    public void fillsInAndSubmitsEveryControl() throws Exception {
        phone = new Phone(true);
        phone.copy("form.html");
        phone.start("/form.html");
        phone.waitForText("Form Name:");
        keys("4", "4");
        // Waits past InputField's 1000 ms commit time, so the pending "h" from "4", "4" is kept
        // and the next "4" starts a new character.
        Thread.sleep(1300);
        // Three 4s cycle g, h, i; 0 commits "i" and adds a space; four 2s cycle a, b, c, 2; 3 adds
        // a pending "d" that the asterisk deletes, leaving "hi 2".
        keys("4", "4", "4", "0", "2", "2", "2", "2", "3", "ASTERISK");
        keys("DOWN", "7", "DOWN", "SELECT", "DOWN", "DOWN", "SELECT", "DOWN", "SELECT", "SELECT", "DOWN", "9", "DOWN", "SELECT");
        phone.waitForRequest("GET /echo?name=hi+2&secret=p&from=form&news=yes&size=large&colour=red&note=w Cookie: null");
        phone.waitForText("Echo name = hi 2");
    }

    @Test
    public void multiTapEditsAtTheCaretAndKeepsDigitsFromAccessKeys() throws Exception {
        phone = new Phone(true);
        phone.page("index.html", "<html><head><title>Edit</title></head><body><form action=\"/echo\">"
                + "<input type=\"text\" name=\"t\" value=\"ab\"/><input type=\"submit\"/></form>"
                + "<a href=\"other.html\" accesskey=\"2\">other</a></body></html>");
        phone.start("/index.html");
        phone.waitForText("Edit ab");
        // The caret starts after "ab"; LEFT puts it between the two letters.
        keys("LEFT", "2");
        Thread.sleep(1300);
        // "aab" with the caret after the new "a": * deletes it, 33 puts an "e" in its place.
        keys("ASTERISK", "3", "3", "RIGHT", "1", "DOWN", "SELECT");
        phone.waitForRequest("GET /echo?t=aeb%2E Cookie: null");
        // The digit went into the focused field, so the link's access key 2 never fired.
        assertEquals(0, phone.count("GET /other.html Cookie: null"));
    }
}
