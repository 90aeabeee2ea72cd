/*
 * Key control that wraps a focusable target and, on FIRE or the left soft key, calls submit on its
 * UrlBuilder; focus changes pass straight through to the target.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler extends Control {
    private Focusable target;
    private UrlBuilder form;

    public KeyHandler(UrlBuilder form, Focusable target) {
        this.form = form;
        this.target = target;
    }

    /**
     * Enabling only moves focus on the wrapped target; this class keeps no state of its own.
     */
    public final void setEnabled(boolean enabled) {
        target.setFocused(enabled);
    }

    public final void setLayoutMode(int mode) {}

    /**
     * The left soft key (Integer.MIN_VALUE) is handled the same as FIRE and triggers the submit.
     */
    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
        case Integer.MIN_VALUE:
        case Canvas.FIRE:
            // Without a form the key is reported as unhandled, so it can be handled elsewhere.
            if (form == null) {
                return false;
            }
            form.submit();
            return true;
        default:
            return false;
        }
    }

    public final boolean handleKeyRepeat(int keyCode) {
        return false;
    }
}
