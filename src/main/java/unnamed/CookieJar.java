/*
 * Keeps HTTP cookies in memory and persists them in a record named "c.dat". setCookie parses a
 * Set-Cookie value into name, value, expiry, domain and path, and getCookieHeader later picks the
 * entries whose domain, path and expiry match a request URL. loadCookies and saveCookies read and
 * write the same binary layout, and loading drops entries that have already expired. Every entry
 * is spread across five parallel Vectors that share one index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class CookieJar {

    /**
     * Index 0 is January; monthIndex returns the position of an exact match.
     */
    private static final String[] MONTHS = new String[]{
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Entry i across names, values, expires, paths and domains forms one cookie, so every add or
     * replace must touch all five vectors to keep them aligned.
     */
    private Vector names, values, expires, paths;

    /**
     * Loops use count as their bound instead of a vector size, so it must match the number of
     * stored cookies.
     */
    private int count;

    private Vector domains;

    public CookieJar() {
        names = new Vector();
        values = new Vector();
        expires = new Vector();
        domains = new Vector();
        paths = new Vector();
        count = 0;
    }

    /**
     * Record layout: an int count, then for each cookie a UTF name, a UTF value, a long expiry, a
     * UTF domain and a UTF path. A stored expiry of -1 is below now, so cookies without an expires
     * attribute are not restored.
     */
    public final void loadCookies() {
        try {
            long now = System.currentTimeMillis();
            byte[] data = RecordStoreHelper.readRecord("c.dat");
            if (data == null) {
                return;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                String name = dis.readUTF();
                String value = dis.readUTF();
                long expire = dis.readLong();
                String domain = dis.readUTF();
                String path = dis.readUTF();
                if (expire >= now) {
                    names.addElement(name);
                    values.addElement(value);
                    expires.addElement(new Long(expire));
                    domains.addElement(domain);
                    paths.addElement(path);
                }
            }
            // Expired records were read but not added, so count becomes the size of the vectors
            // instead of the stored count.
            count = names.size();

            dis.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes every current entry, expired ones included, in the layout loadCookies reads.
     */
    public final void saveCookies() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF((String) names.elementAt(i));
                dos.writeUTF((String) values.elementAt(i));
                dos.writeLong(((Long) expires.elementAt(i)).longValue());
                dos.writeUTF((String) domains.elementAt(i));
                dos.writeUTF((String) paths.elementAt(i));
            }

            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStoreHelper.writeRecord("c.dat", data);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final String getCookieHeader(String url) {
        int index = url.indexOf('/', 7);
        if (index < 0) {
            return "";
        }
        long now = System.currentTimeMillis();
        String host = url.substring(0, index);
        // A domain attribute names no port, so it is matched against the host without one.
        int colon = host.indexOf(':', 7);
        String hostName = colon < 0 ? host : host.substring(0, colon);
        String reqPath = url.substring(index);
        StringBuffer cookieheader = new StringBuffer();
        for (int i = 0; i < count; i++) {
            String name = (String) names.elementAt(i);
            String value = (String) values.elementAt(i);
            long expire = ((Long) expires.elementAt(i)).longValue();
            String domain = (String) domains.elementAt(i);
            String path = (String) paths.elementAt(i);

            // Domains taken from a URL with a port keep that port (see extractDomain), so they are
            // compared against the host with its port.
            String target = domain.indexOf(':') < 0 ? hostName : host;
            // Index at which the domain would begin if it were a suffix of the target; the check
            // below requires it to be found exactly there.
            int domainIdx = target.length() - domain.length();
            // an expiry of -1 marks a cookie that never expires
            if (expire != -1L && expire < now) {
                continue;
            }
            if (target.indexOf(domain, domainIdx) != domainIdx) {
                continue;
            }
            // the domain must start a label of the host, so "portal.example" leaves out "xportal.example"
            if (domain.charAt(0) != '.' && "./".indexOf(target.charAt(domainIdx - 1)) < 0) {
                continue;
            }
            // The stored path must be a prefix of the request path, so the default "/" matches
            // every request.
            if (reqPath.indexOf(path) != 0) {
                continue;
            }
            if (cookieheader.length() > 0) {
                cookieheader.append(';');
            }
            cookieheader.append(name);
            cookieheader.append('=');
            cookieheader.append(value);
        }
        return cookieheader.toString();
    }

    /**
     * Defaults before any attributes are read: no expiry (-1), a domain from extractDomain, and
     * path "/". An existing cookie with the same name is replaced, otherwise a new one is
     * appended.
     */
    public final void setCookie(String ckstr, String url) {
        String name = null;
        String value = "";
        long expire = -1L;
        String domain = extractDomain(url);
        String path = "/";
        Tokenizer tok = new Tokenizer();
        // Attributes are separated by ';'; each one is then split on '=' only to find its name and
        // whether it has a value at all.
        tok.reset(ckstr, ";");
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken().trim();
            Tokenizer attrtok = new Tokenizer();
            attrtok.reset(token, "=");

            String attrname = null;
            String attrvalue = null;
            if (attrtok.hasMoreTokens()) {
                attrname = attrtok.nextToken().trim();
            }
            if (attrtok.hasMoreTokens()) {
                // the value is all after the first "=", so one holding "=" (base64 padding) stays whole
                attrvalue = token.substring(token.indexOf('=') + 1).trim();
            }

            // Attributes without "=" such as "secure" are ignored; the first unknown name=value pair
            // is the cookie, and later unknown attributes such as max-age are ignored too.
            if (attrname != null && attrvalue != null) {
                if (attrname.toLowerCase().equals("expires")) {
                    expire = parseExpires(attrvalue);
                } else if (attrname.toLowerCase().equals("path")) {
                    path = attrvalue;
                } else if (attrname.toLowerCase().equals("domain")) {
                    // A domain attribute that does not cover the URL's host is dropped, and the
                    // default domain stays.
                    if (domainMatches(url, attrvalue)) {
                        domain = attrvalue;
                    }
                } else if (name == null) {
                    name = attrname;
                    value = attrvalue;
                }
            }
        }
        // A string with no name=value pair stores nothing.
        if (name != null) {
            // A cookie is identified by its name alone, so a cookie with the same name from
            // another domain or path overwrites it.
            int idx = names.indexOf(name);
            if (idx >= 0) {
                names.setElementAt(name, idx);
                values.setElementAt(value, idx);
                expires.setElementAt(new Long(expire), idx);
                domains.setElementAt(domain, idx);
                paths.setElementAt(path, idx);
            } else {
                names.addElement(name);
                values.addElement(value);
                expires.addElement(new Long(expire));
                domains.addElement(domain);
                paths.addElement(path);
                count++;
            }
        }
    }

    // a domain attribute applies only to the host of the url or a parent domain of it
    private static boolean domainMatches(String url, String domain) {
        int end = url.indexOf('/', 7);
        if (end < 0) {
            end = url.length();
        }
        int start = url.indexOf("://");
        // Without "://" before the first path slash, the host is taken from the start of the
        // string.
        start = (start < 0 || start > end) ? 0 : start + 3;
        String host = url.substring(start, end).toLowerCase();
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        if (host.equals(d)) {
            return true;
        }
        return d.indexOf('.') >= 0 && host.endsWith("." + d);
    }

    // keeps the last two labels of the host part of the url
    private static String extractDomain(String url) {
        int start = 6;
        int end = url.indexOf('/', 7);
        if (end < 0) {
            end = url.length();
        }
        int idx = url.lastIndexOf('.', url.lastIndexOf('.', end) - 1);
        if (idx == -1) {
            idx = start;
        }
        return url.substring(idx + 1, end);
    }

    // parses dates laid out as "Wdy, DD-Mon-YY HH:MM:SS TZN"
    private static long parseExpires(String value) {
        try {
            int day = Integer.parseInt(value.substring(5, 7));
            int year = 2000 + Integer.parseInt(value.substring(12, 14));
            if (year < 1970) {
                return 0;
            } else if (year > 3000) {
                year = 3000;
            }
            int month = monthIndex(value.substring(8, 11));
            if (month == -1) {
                return -1L;
            }
            int hour = Integer.parseInt(value.substring(15, 17));
            int minute = Integer.parseInt(value.substring(18, 20));
            int second = Integer.parseInt(value.substring(21, 23));
            String tzval = value.substring(24, 27);
            TimeZone tz = TimeZone.getTimeZone(tzval);
            Calendar cal = Calendar.getInstance(tz);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month + Calendar.JANUARY);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);
            cal.set(Calendar.MILLISECOND, 0);
            // Milliseconds since the epoch, the scale System.currentTimeMillis uses in the expiry
            // checks.
            return cal.getTime().getTime();
        } catch (Throwable t) {
            t.printStackTrace();
            return -1L;
        }
    }

    /**
     * Match is exact and case-sensitive, so "jan" gives -1.
     */
    private static int monthIndex(String month) {
        for (int i = 0; i < MONTHS.length; i++) {
            if (month.equals(MONTHS[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Debug dump with one comma-separated line per cookie between two rule lines.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("===================\n");
        for (int i = 0; i < count; i++) {
            String name = (String) names.elementAt(i);
            String value = (String) values.elementAt(i);
            long expire = ((Long) expires.elementAt(i)).longValue();
            String domain = (String) domains.elementAt(i);
            String path = (String) paths.elementAt(i);
            sb.append(name + ", " + value + ", " + expire + ", " + domain + ", " + path + "\n");
        }
        sb.append("===================\n");
        return sb.toString();
    }
}
