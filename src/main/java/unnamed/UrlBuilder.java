/*
 * Gathers form Parameters and, on submit, appends each one that is marked sent to the base URL as
 * a URL-encoded name=value pair, then hands the URL to the Browser's navigate. Parameters are
 * appended in the order they were added.
 */
package unnamed;

import java.util.Vector;

public final class UrlBuilder {

    private String baseUrl;
    private Vector params;
    private Browser listener;

    public UrlBuilder(Browser listener, String url, String title) {
        this.listener = listener;
        this.baseUrl = url;
        this.params  = new Vector();
    }

    public final void addParameter(Parameter param) {
        params.addElement(param);
    }

    public final void submit() {
        StringBuffer b = new StringBuffer(baseUrl);
        boolean first = true;
        int count = params.size();
        for (int i = 0; i < count; i++) {
            Parameter p = (Parameter) params.elementAt(i);
            if (!p.isSent()) {
                continue;
            }
            // '&' is used when a pair was already appended or the base URL already has a '?': base
            // "/s?x=1" gets "&a=b", while base "/s" gets "?a=b&c=d".
            if (!first || (b.toString().indexOf('?') >= 0)) {
                b.append("&");
            } else {
                b.append("?");
                first = false;
            }
            b.append(HttpLoader.urlEncode(p.getName()));
            b.append("=");
            b.append(HttpLoader.urlEncode(p.getValue()));
        }
        listener.navigate(b.toString());
    }
}
