/*
 * Bounded image cache with least-recently-used eviction. The order Vector holds keys from oldest
 * to newest use: get moves a hit to the end, and put removes an existing key before re-adding it,
 * so a key is listed once. When the cache is full, the key at the front of order is evicted.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    private Hashtable images;
    private Vector order;

    public ImageCache() {
        images = new Hashtable();
        order = new Vector();
    }

    public final void put(String key, Image img) {
        if (images.get(key) != null) {
            images.remove(key);
            order.removeElement(key);
        }
        // Evicts one entry when the cache is full; with MAX at 30, the 31st distinct key pushes
        // out the least recently used one.
        if (images.size() >= MAX) {
            String toRemove = (String) order.elementAt(0);
            order.removeElement(toRemove);
            images.remove(toRemove);
        }
        images.put(key, img);
        order.addElement(key);
    }

    /**
     * A miss returns null and leaves the order unchanged.
     */
    public final Image get(String key) {
        Image img = (Image) images.get(key);
        if (img != null) {
            order.removeElement(key);
            order.addElement(key);
        }
        return img;
    }
    private static final int MAX = 30;
}
