package unnamed;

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
        phone.waitForText("Browser Loading the start page...");
        phone.waitForText("Start Hello there");
        phone.waitForRequest("GET /index.html Cookie: null");
    }

    @Test
    public void showsTheErrorPageWhenTheStartPageFails() throws Exception {
        phone = new Phone(false);
        phone.start("/index.html");
        phone.waitForText("Error The page could not be loaded. java.net.ConnectException: Connection refused");
    }
}
