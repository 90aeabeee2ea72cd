package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NavigationTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
        // Forty filler lines make the page taller than the screen, so paging has room to move and
        // the "far" link starts out of view.
        StringBuilder filler = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            filler.append("line").append(i).append("<br/>");
        }
        // The page sits under dir/ while two.html sits at the site root, and the tests expect a
        // request for /two.html, so the relative link resolves against the host rather than the
        // page's folder.
        phone.page("dir/page.html", "<html><head><title>Links</title></head><body>"
                + "<a href=\"two.html\">first</a><br/><a href=\"#far\">jump</a><br/>"
                + "<a href=\"jad://MocoSpace-Start-URL\" accesskey=\"3\">home</a><br/>" + filler
                + "<a id=\"far\" href=\"/far.html\">far</a></body></html>");
        phone.page("two.html", "<html><head><title>Two</title></head><body>second</body></html>");
        phone.start("/dir/page.html");
        // Each test starts from a loaded page with "first" focused.
        phone.waitForText("Links first");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void upAndDownMoveTheFocusLeftAndRightTurnPagesHeldKeysRepeat() throws Exception {
        assertEquals(0xFFFFFF, phone.screen().find("first").color);
        phone.press("DOWN");
        assertEquals(0xFFFFFF, phone.screen().find("jump").color);
        assertEquals(0x0000FF, phone.screen().find("first").color);
        phone.press("UP");
        assertEquals(0xFFFFFF, phone.screen().find("first").color);

        // The thumb's y before paging; after RIGHT scrolls "first" off the screen, the thumb must
        // be lower.
        int thumb = thumbY(phone.screen());
        phone.press("RIGHT");
        Phone.waitFor(() -> !phone.screen().text().contains("first"));
        String paged = phone.screen().text();
        assertTrue(thumbY(phone.screen()) > thumb);
        phone.press("LEFT");
        phone.waitForText("Links first jump home line1");

        // A held RIGHT repeats paging, so the top filler line ends up past the one seen after a
        // single page.
        phone.hold("RIGHT", 1000);
        Phone.waitFor(() -> topLine(phone.screen().text()) > topLine(paged));
    }

    @Test
    public void fireAndTheSelectKeyFollowLinksAgainstTheHost() throws Exception {
        phone.press("SELECT");
        phone.waitForText("Two second");
        // The portal logs a request without a Cookie header as "Cookie: null", and Phone collects
        // those log lines.
        phone.waitForRequest("GET /two.html Cookie: null");
        // Entry 0 of the menu is Back.
        phone.menu(0);
        phone.waitForText("Links first");
        phone.softKey("Select");
        phone.waitForText("Two second");
    }

    @Test
    public void anIdLinkFocusesItsTarget() throws Exception {
        phone.press("DOWN");
        phone.press("SELECT");
        // The target is scrolled into view, so the top link "jump" is off the screen and "far"
        // holds the focus.
        Phone.waitFor(() -> phone.screen().text().contains("line40 far"));
        assertEquals(0xFFFFFF, phone.screen().find("far").color);
        assertFalse(phone.screen().text().contains("jump"));
    }

    @Test
    public void anAccessKeyFollowsItsLinkFromTheDescriptor() throws Exception {
        phone.press("3");
        Phone.waitFor(() -> phone.count("GET /dir/page.html Cookie: null") == 2);
        assertTrue(phone.screen().text().startsWith("Links"));
    }

    // Where the scrollbar's thumb is painted, one pixel inside the bar at the right edge.
    private int thumbY(Phone.Screen screen) {
        for (int[] fill : screen.fills) {
            // A fill is {x, y, width, height, colour}, so the thumb is found by its x and colour,
            // and its y is returned.
            if (fill[0] == phone.canvas().getWidth() - 4 && fill[4] == 0x0F13A7) {
                return fill[1];
            }
        }
        throw new AssertionError("no scrollbar");
    }

    // The number of the first filler line on the screen.
    private static int topLine(String text) {
        int at = text.indexOf("line");
        // For "line12 line13" the number is read after the four letters up to the next space,
        // giving 12.
        return Integer.parseInt(text.substring(at + 4, text.indexOf(' ', at)));
    }
}
