/*
 * Checkbox-style parameter whose select key flips whether its fixed name and value are submitted,
 * and mirrors that state as the host CheckBox's highlight.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ToggleParameter extends Parameter {

    private CheckBox host;
    private String name, value;
    private boolean sent;

    public ToggleParameter(CheckBox host, String name, String value) {
        this.host = host;
        this.name = name;
        this.value = value;
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // The left soft key (Integer.MIN_VALUE) and FIRE are both treated as the select key.
            case Integer.MIN_VALUE:
            case Canvas.FIRE:
                // Each press toggles, so two presses restore the previous state.
                sent = !sent;
                host.setHighlighted(sent);
                return true;
        }
        return false;
    }

    public final boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    public final void setLayoutMode(int layoutMode) {
    }

    public final void setEnabled(boolean enabled) {
        host.setChecked(enabled);
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final boolean isSent() {
        return sent;
    }

    /**
     * Keeps the flag and the host's highlight in step.
     */
    public final void setSent(boolean b) {
        sent = b;
        host.setHighlighted(sent);
    }
}
