package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyHandler extends Control {
    private Focusable target;
    private UrlBuilder handler;

    public KeyHandler(UrlBuilder text, Focusable target) {
        handler = text;
        this.target = target;
    }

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
            // With no builder the key is reported as unhandled, so the caller can act on it.
            if (handler == null) {
                return false;
            }
            handler.submit();
            return true;
        default:
            return false;
        }
    }

    public final boolean handleKeyRepeat(int keyCode) {
        return false;
    }
}
