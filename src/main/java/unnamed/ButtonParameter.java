/*
 * Radio-style form parameter that marks its RadioItem selected when a select key arrives and
 * reports a fixed name and value that are submitted only while selected. Selecting clears the
 * whole group's selection before setting this one, so at most one member of a group should end up
 * selected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A radio-style parameter; setGroup must be called before a select key arrives, as handleKey
 * clears the group first.
 */
public final class ButtonParameter extends Parameter {

    private RadioItem host;
    private String name, value;
    private boolean sent;
    private ItemGroup group;

    public ButtonParameter(RadioItem host, String name, String value) {
        this.host = host;
        this.name = name;
        this.value = value;
    }

    public final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // Integer.MIN_VALUE gets the same select handling as FIRE.
            case Integer.MIN_VALUE:
            case Canvas.FIRE:
                // Clearing first and then setting sent means a repeated select on the
                // already-selected button leaves it selected rather than toggling it.
                group.clearSelection();
                sent = true;
                host.setSelected(sent);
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
        host.setEnabled(enabled);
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

    public final void setGroup(ItemGroup group) {
        this.group = group;
    }

    /**
     * Keeps the flag and the host's selected look in step.
     */
    public final void setSent(boolean b) {
        sent = b;
        host.setSelected(sent);
    }
}
