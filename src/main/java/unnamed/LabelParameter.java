/*
 * Fixed name and value pair that ignores keys and always counts as sent, so UrlBuilder.submit
 * always includes it.
 */
package unnamed;

public final class LabelParameter extends Parameter {

    private String name, value;

    public LabelParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final boolean handleKeyRepeat(int keyCode) {
        return false;
    }

    public final void setLayoutMode(int layoutMode) {
    }

    public final void setEnabled(boolean enabled) {
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Always true, so the pair is part of every submission.
     */
    public final boolean isSent() {
        return true;
    }
}
