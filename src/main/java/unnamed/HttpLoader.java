package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Resource loader that handles HTTP(S) requests as well as intercepted
 * <code>xhtml://</code> and <code>png://</code> resources from the JAR.
 * <p>
 * Transactions run on a dedicated worker thread. Progress is exposed through
 * {@link #getState()}; once it becomes {@code PROCESSED} or {@code FAILED}
 * the response can be retrieved via the {@code get*} accessors.
 */
public final class HttpLoader implements Runnable {

    /** Idle — no pending transactions. */
    public static final int UNPROCESSED = 0;
    /** Actively processing the head of the pending list. */
    public static final int PROCESSING = 1;
    /** Last-run transaction failed; see {@link #getError()}. */
    public static final int FAILED = 2;
    /** Transaction finished — body and headers are available. */
    public static final int PROCESSED = 3;

    /** Current state; one of the {@code PROCESSING / *PROCESSED} constants. */
    protected int state = UNPROCESSED;

    /**
     * The four vectors are parallel: index i of each describes one request, so every add and
     * remove must touch all four together or the fields of later requests drift apart.
     */
    private Vector urls       = new Vector();   /* Pending URL strings.    */
    private Vector methods    = new Vector();   /* Parallel HTTP methods.  */
    private Vector headers    = new Vector();   /* Parallel header arrays. */
    private Vector bodies     = new Vector();   /* Parallel POST bodies.   */

    /** URL of the last completed transaction. */
    private String url;
    /** HTTP response code (or 200/404 for JAR resources). */
    private int    responseCode;
    /** Resolved Content-Type. */
    private String contentType;
    /** Declared or accumulated content length. */
    private int    contentLength;
    /** All response headers, lower-cased keys. */
    private Hashtable responseHeaders;
    /** The raw response body bytes. */
    private byte[] body;
    /** Worker thread handle. */
    protected Thread worker;
    /** Shared cookie store. */
    private CookieJar cookies;

    /** Error description when {@code state == FAILED}. */
    private String error = null;
    /**
     * Set to {@code true} during cooperative cancellation.
     * <p>
     * Checked inside the streaming read loops so that a running transfer
     * stops early.
     */
    protected boolean cancelled;

    /**
     * Public no-arg constructor; loads the cookie store.
     */
    public HttpLoader() {
        cookies = new CookieJar();
        cookies.loadCookies();
    }

    /**
     * URL-encodes a string.
     * <p>
     * Spaces become '+', other special chars become %XX of their char value.
     */
    public static String urlEncode(String s) {
        // Capacity of three chars per input char covers the worst case where every char becomes a
        // %XX escape.
        StringBuffer sb = new StringBuffer(s.length() * 3);
        int l = s.length();
        char c;

        for (int i = 0; i < l; i++) {
            c = s.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else if (c < 16) {
                sb.append("%0");
                sb.append(Integer.toHexString(c).toUpperCase());
            } else {
                sb.append('%');
                // Only the char value is written, not UTF-8 bytes, so a char above 0xFF yields
                // more than two hex digits, e.g. 0x100 becomes %100.
                sb.append(Integer.toHexString(c).toUpperCase());
            }
        }

        return sb.toString();
    }

    /**
     * Appends a GET request to the pending list and starts the worker thread if
     * idle.
     *
     * @param url absolute URL (or xhtml:// / png:// for JAR resources)
     * @param hdr request-header pairs or null
     */
    public final void enqueue(String url, String[][] hdr) {
        urls.addElement(url);
        headers.addElement(hdr);
        methods.addElement("GET");
        bodies.addElement(null);
        // Only an idle loader starts a thread; while one is processing, the new request just waits
        // in the lists for a later resume().
        if (state == UNPROCESSED) {
            state = PROCESSING;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Checks if a URL is already in the pending queue.
     *
     * @param url URL to search for
     * @return true if the URL is already queued
     */
    public final boolean hasRequest(String url) {
        int i = urls.size();
        // Scans from the end; a null url would throw here because equals is called on the queued
        // element.
        while (i-- != 0) {
            if (((String) urls.elementAt(i)).equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the worker thread if pending requests remain or stays idle.
     */
    public final void resume() {
        // The worker handles exactly one request per thread, so the caller must call resume()
        // after reading each result to move on to the next one.
        if (urls.size() > 0) {
            state = PROCESSING;
            worker = new Thread(this);
            worker.start();
        } else {
            state = UNPROCESSED;
        }
    }

    /**
     * Cancels all pending requests and signals any in-flight transaction to
     * abort at its next streaming-loop checkpoint.
     */
    public final void cancel() {
        // The flag is cleared again at the start of run(), so it only stops the transfer already
        // in flight, not requests queued after this call.
        cancelled = true;
        urls.removeAllElements();
        methods.removeAllElements();
        headers.removeAllElements();
        bodies.removeAllElements();
    }

    /**
     * Worker thread entry point — dispatches to the xhtml, png, or HTTP handler.
     */
    public final void run() {
        cancelled = false;
        // A cancel that came before this thread ran has emptied the lists: the loader goes idle.
        if (urls.size() == 0) {
            state = UNPROCESSED;
            return;
        }
        // Always takes the head request; each handler removes it from all four lists when done, so
        // the next run sees the following one.
        String url = (String) urls.elementAt(0);
        if (url.indexOf("xhtml://") == 0) {
            loadXhtmlResource();
        } else if (url.indexOf("png://") == 0) {
            loadPngResource();
        } else {
            fetchHttp();
        }
    }

    /**
     * Loads an intercepted {@code xhtml://} URL from the app JAR.
     * <p>
     * Strips the scheme prefix to get the classpath resource name, reads all
     * bytes via {@code getResourceAsStream()}, and presents them as a
     * {@code application/vnd.wap.xhtml+xml} document.
     */
    private void loadXhtmlResource() {
        state = PROCESSING;
        try {                                  /* Read the front request. */
            url        = (String) urls.elementAt(0);
            // These reads only confirm the parallel lists hold an entry at index 0; a missing one
            // throws and the loader falls back to idle.
            methods.elementAt(0);
            headers.elementAt(0);
            bodies.elementAt(0);
        } catch (Throwable t) {
            t.printStackTrace();
            state = UNPROCESSED;
            return;
        }
        String path = url.substring("xhtml://".length()); /* scheme prefix  */
        InputStream is = getClass().getResourceAsStream(path); /* classpath  */
        if (is != null) {                      /* Resource found — read it. */
            responseCode = 200;
            contentType  = "application/vnd.wap.xhtml+xml";
            responseHeaders = new Hashtable();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int b;
                // A cancel stops the copy early but still reports 200 with the partial bytes.
                while ((b = is.read()) != -1 && !cancelled) {
                    bos.write(b);
                }
                bos.flush();
                is.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            body = bos.toByteArray();
            contentLength = body.length;
        } else {                               /* Resource missing — 404.   */
            responseCode    = 404;
            contentType     = "application/vnd.wap.xhtml+xml";
            contentLength   = 0;
            responseHeaders = new Hashtable();
            body            = null;
        }
        try {
            // A cancel has emptied the lists already; a request queued since then is not this one.
            if (!cancelled) {
                urls.removeElementAt(0);   /* Remove processed request. */
                methods.removeElementAt(0);
                headers.removeElementAt(0);
                bodies.removeElementAt(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        state = PROCESSED;
    }

    /**
     * Loads a {@code png://} URL from the app JAR as a PNG response.
     * <p>
     * Reads bytes via {@code getResourceAsStream()}, presents them as
     * {@code image/png}, and signals {@code PROCESSED}.
     */
    private void loadPngResource() {
        state = PROCESSING;
        try {
            url = (String) urls.elementAt(0);
            methods.elementAt(0);
            headers.elementAt(0);
            bodies.elementAt(0);
        } catch (Throwable t) {
            t.printStackTrace();
            state = UNPROCESSED;
            return;
        }
        // Same layout as the xhtml loader: the prefix is dropped and the remainder is the resource
        // name.
        String path = url.substring("png://".length());
        InputStream is = getClass().getResourceAsStream(path);
        if (is != null) {
            responseCode = 200;
            contentType = "image/png";
            responseHeaders = new Hashtable();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int b;
                while ((b = is.read()) != -1 && !cancelled) {
                    bos.write(b);
                }
                bos.flush();
                is.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            body = bos.toByteArray();
            contentLength = body.length;
        } else {
            // Missing image is a 404 with a null body rather than a failure state.
            responseCode = 404;
            contentType = "image/png";
            contentLength = 0;
            responseHeaders = new Hashtable();
            body = null;
        }
        try {
            if (!cancelled) {
                urls.removeElementAt(0);
                methods.removeElementAt(0);
                headers.removeElementAt(0);
                bodies.removeElementAt(0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        state = PROCESSED;
    }

    /**
     * Fetches an HTTP(S) response from the head of the pending request list.
     * Reads the raw body, parses an inline HTTP response, extracts headers,
     * updates cookies, and signals {@code PROCESSED} or {@code FAILED}.
     */
    private void fetchHttp() {
        HttpConnection con = null;
        DataInputStream dis = null;
        try {
            state = PROCESSING;
            String method;
            String[][] requestHeaders;
            byte[] postBody;
            try {                                   /* Read the head request     */
                url = (String) urls.elementAt(0);   /* and extract its fields.   */
                method = (String) methods.elementAt(0);
                requestHeaders = (String[][]) headers.elementAt(0);
                postBody = (byte[]) bodies.elementAt(0);
            } catch (Throwable t) {
                t.printStackTrace();
                state = UNPROCESSED;
                return;
            }
            // The third argument asks for timeout exceptions, which end up in the FAILED branch
            // below.
            con = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            con.setRequestMethod(method);       /* Apply request method.     */
            if (requestHeaders != null) {       /* Copy caller headers in.   */
                for (int x = 0; x < requestHeaders.length; x++) {
                    con.setRequestProperty(requestHeaders[x][0], requestHeaders[x][1]);
                }
            }
            // Cookie header is set after caller headers, so it replaces any "Cookie" pair the
            // caller supplied.
            String cookieHeader = cookies.getCookieHeader(url);
            if (cookieHeader.length() > 0) {
                con.setRequestProperty("Cookie", cookieHeader);
            }
            if (method.equals(HttpConnection.POST)) { /* POST — send body.   */
                // Every POST is sent as octet-stream, overriding any Content-Type passed in the
                // request headers.
                con.setRequestProperty(
                        "Content-Type", "application/octet-stream");
                con.setRequestProperty(
                        "Content-Length",
                        Integer.toString(postBody == null ? 0 : postBody.length));
                if (postBody != null) {         /* Write bytes one by one.   */
                    DataOutputStream dos = con.openDataOutputStream();
                    for (int x = 0;
                            x < postBody.length && !cancelled; x++) {
                        dos.writeByte(postBody[x]); /* one byte per write   */
                    }
                    try {
                        dos.close();        /* silently close            */
                    } catch (Throwable t) {
                    }
                }
            }
            // Opening the input stream sends the request; status and headers are only read after
            // it.
            dis = con.openDataInputStream();
            responseCode = con.getResponseCode(); /* Capture status code. */
            contentType  = con.getType();
            contentLength = (int) con.getLength();
            responseHeaders = new Hashtable();  /* Collect all headers.      */
            // Header indexes run from 0 until the first null key; keys are lower-cased so
            // getHeader needs lower-case names.
            for (int x = 0; con.getHeaderFieldKey(x) != null; x++) {
                String key = con.getHeaderFieldKey(x).toLowerCase();
                String val = con.getHeaderField(x);
                responseHeaders.put(key, val);  /* record key/val pair   */
                if (key.equals("content-type")) {
                    contentType = val;
                } /* override defaults */
                else if (key.equals("content-length")) {
                    try {
                        // A header value that does not parse keeps the length from getLength(),
                        // which may be -1.
                        contentLength = Integer.parseInt(val);
                    } catch (Throwable t) {
                    }
                } else if (key.equals("set-cookie")) {
                    // Each Set-Cookie header seen is stored, so repeated ones all reach the cookie
                    // jar while responseHeaders keeps only the last.
                    cookies.setCookie(val, url);  /* store cookie     */
                }
            }
            int loadedLength = 0;               /* Read the body.            */
            // A known length reads exactly that many bytes; a short stream raises an IOException
            // and the request fails.
            if (contentLength > 0) {            /* Exact size known — use it.*/
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    for (int x = 0;
                            x < contentLength && !cancelled; x++) {
                        bos.write(dis.readByte());
                        loadedLength++;
                    }
                } catch (EOFException eofe) {
                    if (contentLength != loadedLength) {
                        throw new IOException(
                                "Amount of data read ("
                                + loadedLength + ") does not match "
                                + "expected (" + contentLength + ").");
                    }
                }
                bos.flush();
                body = bos.toByteArray();
            } else {                            /* Length unknown — stream.  */
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // Unknown length (0 or -1) reads until end of stream; a 0-length declared
                    // response thus reads whatever is sent.
                    while (!cancelled) {
                        bos.write(dis.readByte());
                    }
                } catch (EOFException e) {
                }
                bos.flush();
                body = bos.toByteArray();
            }
            try {
                dis.close();
            } catch (Throwable t) {
            }
            // A body that itself starts with "HTTP " is taken as a full response wrapped in the
            // payload, whose own status line and headers override the transport ones.
            final boolean hasHttpPrefix = body.length >= 5
                    && body[0] == 'H' && body[1] == 'T' && body[2] == 'T'
                    && body[3] == 'P' && body[4] == ' ';
            if (hasHttpPrefix) {                 /* Strip inline HTTP response. */
                int idx      = 0;
                String fline = readLine(body, idx);
                // Skips the status line and its CRLF, e.g. "HTTP/1.1 200 OK" moves idx to 17.
                idx         += fline.length() + 2;
                int s        = fline.indexOf(' ') + 1;
                int e        = fline.indexOf(' ', s);
                try {
                    // The code is the text between the first and second space; without a second
                    // space the parse fails and the outer code stays.
                    responseCode = Integer.parseInt(fline.substring(s, e));
                } catch (Throwable t) {
                }
                String line = readLine(body, idx);
                // Headers end at the first empty line; a line with no colon fails the whole
                // request.
                while (line != null && line.length() > 0 && !cancelled) {
                    int col = line.indexOf(':');
                    if (col < 0) {
                        throw new IOException("Malformed inline header line.");
                    }
                    String key = line.substring(0, col).trim().toLowerCase();
                    String val = line.substring(col + 1).trim();
                    responseHeaders.put(key, val);
                    if (key.equals("content-type")) {
                        contentType = val;
                    } else if (key.equals("content-length")) {
                        try {
                            contentLength = Integer.parseInt(val);
                        } catch (Throwable t) {
                        }
                    } else if (key.equals("set-cookie")) {
                        cookies.setCookie(val, url);
                    }
                    idx += line.length() + 2;
                    line = readLine(body, idx);
                }
                // Starting at 4 lets the check look at the four bytes before idx; the loop stops
                // with idx just past the first CRLFCRLF, which is where the inline body begins.
                idx = 4;
                while (true) {
                    if (idx > body.length) {
                        throw new IOException("Malformed inline HTTP response.");
                    }
                    if (body[idx - 4] == '\r'
                            && body[idx - 3] == '\n'
                            && body[idx - 2] == '\r'
                            && body[idx - 1] == '\n') {
                        break;
                    }
                    idx++;
                }
                // contentLength is not recomputed here, so it still holds the inline or transport
                // value, not the trimmed body length.
                byte[] trimmed = new byte[body.length - idx];
                System.arraycopy(body, idx, trimmed, 0, trimmed.length);
                body = trimmed;
            }
            // Cookies are saved only on success; cookies stored before a failure stay in memory
            // until a later successful fetch.
            cookies.saveCookies();
            try {
                if (!cancelled) {
                    urls.removeElementAt(0);
                    methods.removeElementAt(0);
                    headers.removeElementAt(0);
                    bodies.removeElementAt(0);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (con != null) {
                try {
                    con.close(); /* close the connection */
                    con = null;
                } catch (Throwable t) {
                }
            }
            state = PROCESSED;
        } catch (Throwable t) {
            try {
                // On failure the head request is still removed, so a failing URL is not retried by
                // resume(); after a cancel it is gone already.
                if (!cancelled) {
                    urls.removeElementAt(0);
                    methods.removeElementAt(0);
                    headers.removeElementAt(0);
                    bodies.removeElementAt(0);
                }
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable t2) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable t2) {
                }
            }
            state = FAILED;
            error = t.toString();
        }
    }

    /**
     * Reads a CRLF-terminated line from a raw buffer starting at {@code offset}.
     */
    private static String readLine(byte[] data, int offset) {
        if (offset >= data.length) {
            return null;
        }
        // A single trailing byte is returned as a line of its own.
        if (offset == data.length - 1) {
            return new String(data, offset, 1);
        }
        // Two remaining bytes that are CRLF form the empty line that ends the header block.
        if (offset == data.length - 2) {
            if (data[offset] == '\r' && data[offset + 1] == '\n') {
                return "";
            }
            return new String(data, offset, 2);
        }
        int len = 2;
        // If no CRLF is found the line runs to the end of the data, and its last two bytes are
        // dropped.
        while (offset + len < data.length) {
            if (data[offset + len - 2] == '\r' && data[offset + len - 1] == '\n') {
                break;
            }
            len++;
        }
        return new String(data, offset, len - 2);
    }

    /**
     * Returns the current loader state ({@code UNPROCESSED}, {@code PROCESSING},
     * {@code FAILED}, or {@code PROCESSED}).
     */
    public final int getState() {
        return state;
    }

    /**
     * Returns the HTTP response code of the last completed transaction.
     */
    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the resolved Content-Type from the last completed transaction.
     */
    public final String getContentType() {
        return contentType;
    }

    /**
     * Returns a response header value by name (lower-cased).
     * <p>
     * Returns null if the header is not present.
     *
     * @param name header name
     * @return header value, or null
     */
    public final String getHeader(String name) {
        // Throws if no transaction has completed, since responseHeaders is only created by the
        // loaders.
        return (String) responseHeaders.get(name);
    }

    /**
     * Returns the raw response body bytes.
     *
     * @return body bytes, or null if no body was transferred
     */
    public final byte[] getBody() {
        return body;
    }

    /**
     * Returns the URL of the last completed transaction.
     */
    public final String getUrl() {
        return url;
    }

    /**
     * Returns the error message string if {@code state} is
     * {@code FAILED},
     * or null if none was recorded.
     */
    public final String getError() {
        return error;
    }

    /**
     * Returns the cookie store's string form.
     */
    public final String toString() {
        return cookies.toString();
    }
}
