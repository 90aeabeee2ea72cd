package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * kxml2's XmlPull parser in its relaxed mode, so that HTML-style pages (entities such as &nbsp;,
 * unclosed tags) parse.
 */
public final class HtmlParser extends KXmlParser {

    public HtmlParser() {
        try {
            setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (Throwable t) {
            // If the feature is refused, the parser is still built, only without relaxed mode.
            t.printStackTrace();
        }
    }
}
