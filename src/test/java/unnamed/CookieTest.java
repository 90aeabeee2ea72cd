package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class CookieTest {

    private Phone phone;

    @After
    public void tearDown() {
        // A test may fail before phone is set.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void aCookieIsKeptSentAndStored() throws Exception {
        phone = new Phone(true);
        phone.page("index.html", "<html><head><title>Jar</title></head><body><a href=\"/cookie?visitor=ann\">set</a></body></html>");
        phone.start("/index.html");
        // The screen text holds the page title followed by the link.
        phone.waitForText("Jar set");
        phone.press("SELECT");
        // The page reached through the link echoes the Cookie header it got.
        phone.waitForText("Echo Cookie: visitor=ann");
        // A new loader reads the cookie back from the record store.
        new HttpLoader().enqueue(phone.url("/check"), null);
        phone.waitForRequest("GET /check Cookie: visitor=ann");
    }

    @Test
    public void aRedirectIsFollowed() throws Exception {
        phone = new Phone(true);
        phone.start("/cookie");
        phone.waitForText("Echo Cookie:");
        // The request after the redirect goes to /echo and carries no cookie.
        phone.waitForRequest("GET /echo Cookie: null");
    }

    @Test
    public void domainAndPathChooseWhereACookieGoes() {
        CookieJar jar = new CookieJar();
        jar.setCookie("a=1; path=/app", "http://www.portal.example/app/x");
        jar.setCookie("b=2; domain=.portal.example", "http://www.portal.example/");
        // A domain that does not cover the host is not taken.
        jar.setCookie("c=3; domain=other.example", "http://www.portal.example/");
        jar.setCookie("d=4", "http://portal.example:8080/");
        // A domain attribute names the host without its port; a url may end at the host.
        jar.setCookie("e=5; domain=portal.example", "http://portal.example:8080/");
        jar.setCookie("f=6", "http://portal.example");
        // a goes only under /app; b, c, e and f reach the subdomain m.portal.example; d, set on
        // port 8080, does not.
        assertEquals("a=1;b=2;c=3;e=5;f=6", jar.getCookieHeader("http://m.portal.example/app/y"));
        // Outside /app the path cookie a is left out.
        assertEquals("b=2;c=3;e=5;f=6", jar.getCookieHeader("http://m.portal.example/other"));
        assertEquals("", jar.getCookieHeader("http://other.example/app/"));
        // On port 8080 d is sent too, while a is not, the path being /x.
        assertEquals("c=3;d=4;e=5;f=6", jar.getCookieHeader("http://portal.example:8080/x"));
        // A host that only ends with the domain's letters gets none.
        assertEquals("", jar.getCookieHeader("http://mortal.example:8080/x"));
        assertEquals("", jar.getCookieHeader("http://xportal.example/x"));
    }

    @Test
    public void expiredCookiesStayBehindAndANameIsReplaced() {
        CookieJar jar = new CookieJar();
        String url = "http://portal.example/";
        // old's expiry has passed, so it is not sent.
        jar.setCookie("old=1; expires=Thu, 01-Jan-15 00:00:00 GMT", url);
        jar.setCookie("new=2; expires=Fri, 31-Dec-49 23:59:59 GMT", url);
        // An expiry that does not parse never expires.
        jar.setCookie("odd=3; expires=someday", url);
        // Setting new again replaces the earlier value rather than adding a second new.
        jar.setCookie("new=5; path=/", url);
        // The first pair is the cookie, its value whole; an unknown attribute after it is left out.
        jar.setCookie("sid=YWI=; Max-Age=60", url);
        assertEquals("new=5;odd=3;sid=YWI=", jar.getCookieHeader(url));
    }
}
