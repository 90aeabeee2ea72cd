/*
 * Link control for a page: it holds a target URL and an optional numeric access key, restyles its
 * child components when focus enters or leaves, and on activation either moves focus to a widget
 * on the same page or asks the Browser to navigate. setEnabled colours the children blue when
 * enabled and restores their saved colours when disabled. handleKey is the only path that acts on
 * the URL.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class LinkItem extends Control {
    private Browser browser;
    public String url;
    private int accessKey;

    public LinkItem(String id, String url, String accessKey, Browser browser) {
        this.id = id;
        this.browser = browser;
        this.url = url;
        if (this.url != null && this.url.indexOf("jad://") == 0) {
            this.url = MocoBrowserMIDlet.getProperty(this.url.substring(6));
        }
        // no access key
        this.accessKey = -2147483646;
        try {
            // A missing attribute leaves the sentinel in place; the return inside try skips
            // nothing else.
            if (accessKey == null) {
                return;
            }
            // Surrounding spaces are trimmed before parsing, so " 7 " maps to KEY_NUM7. Numbers
            // outside 0–9 match no case and keep the sentinel. Text that is not a number throws,
            // and the catch below swallows it.
            switch (Integer.parseInt(accessKey.trim())) {
            case 0:
                this.accessKey = Canvas.KEY_NUM0;
                break;
            case 1:
                this.accessKey = Canvas.KEY_NUM1;
                break;
            case 2:
                this.accessKey = Canvas.KEY_NUM2;
                break;
            case 3:
                this.accessKey = Canvas.KEY_NUM3;
                break;
            case 4:
                this.accessKey = Canvas.KEY_NUM4;
                break;
            case 5:
                this.accessKey = Canvas.KEY_NUM5;
                break;
            case 6:
                this.accessKey = Canvas.KEY_NUM6;
                break;
            case 7:
                this.accessKey = Canvas.KEY_NUM7;
                break;
            case 8:
                this.accessKey = Canvas.KEY_NUM8;
                break;
            case 9:
                this.accessKey = Canvas.KEY_NUM9;
                break;
            }
        } catch (Throwable t) {
            // Invalid number, just ignore it...
        }
    }

    /**
     * Enabled shows the link as focused: text children get a blue background, a white underline
     * colour and no underline, and icons get a blue border. Children of any other type are left
     * unchanged.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            for (int i = children.size(); i-- != 0;) {
                Component child = (Component) children.elementAt(i);
                if (child instanceof TextCell) {
                    TextCell tc = (TextCell) child;
                    tc.underlineColor = 0xFFFFFF;
                    tc.backgroundColor = 0x0000FF;
                    tc.underlined = false;
                } else if (child instanceof TextComponent) {
                    TextComponent cc = (TextComponent) child;
                    cc.underlineColor = 0xFFFFFF;
                    cc.backgroundColor = 0x0000FF;
                    cc.underlined = false;
                } else if (child instanceof LabeledIcon) {
                    LabeledIcon li = (LabeledIcon) child;
                    li.setBorderColor(0x0000FF);
                }
            }
        } else {
            // Disabled copies the saved colours back and turns underlining on again, so the saved
            // fields must already hold the link's normal style.
            for (int i = children.size(); i-- != 0;) {
                Component child = (Component) children.elementAt(i);
                if (child instanceof TextCell) {
                    TextCell tc = (TextCell) child;
                    tc.underlineColor = tc.savedUnderlineColor;
                    tc.backgroundColor = tc.savedBackgroundColor;
                    tc.underlined = true;
                } else if (child instanceof TextComponent) {
                    TextComponent cc = (TextComponent) child;
                    cc.underlineColor = cc.savedUnderlineColor;
                    cc.backgroundColor = cc.savedBackgroundColor;
                    cc.underlined = true;
                } else if (child instanceof LabeledIcon) {
                    LabeledIcon li = (LabeledIcon) child;
                    // The icon border is set to -1 when the link is disabled.
                    li.setBorderColor(-1);
                }
            }
        }
    }

    public final void setLayoutMode(int layoutMode) {
        // Not implemented
    }

    /**
     * The left soft key and FIRE both activate the link.
     */
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
        case Integer.MIN_VALUE:
        case Canvas.FIRE:
            if (url != null) {
                // A URL that starts with '#' stays on the page. For example, "#top" calls
                // focusWidget("top"). Any other URL is passed whole to navigate.
                if (url.indexOf('#') == 0) {
                    String fragment = url.substring(1);
                    browser.focusWidget(fragment);
                } else {
                    browser.navigate(url);
                }
            }
            // The key counts as handled even when url is null, so it is not passed on.
            return true;
        default:
            return false;
        }
    }

    public final boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    /**
     * Returns a Canvas.KEY_NUM constant, or the sentinel when no valid digit was given.
     */
    public final int getAccessKey() {
        return accessKey;
    }
}
