/*
 * Control that adds a name=value pair to a submitted URL while isSent is true.
 */
package unnamed;

public abstract class Parameter extends Control {

    public abstract String getName();

    public abstract String getValue();

    public abstract boolean isSent();
}
