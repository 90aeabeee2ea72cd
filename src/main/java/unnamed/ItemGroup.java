package unnamed;

import java.util.Vector;

public final class ItemGroup {
    private String name;
    private Vector items;

    public ItemGroup(String name) {
        this.name = name;
        items = new Vector();
    }

    /**
     * The item gets this group before it is stored, so it can reach clearSelection().
     */
    public final void addItem(ButtonParameter item) {
        item.setGroup(this);
        items.addElement(item);
    }

    public final void clearSelection() {
        // Walks the list backwards from the last item; an empty group does nothing.
        for (int i = items.size(); i-- != 0;) {
            ((ButtonParameter) items.elementAt(i)).setSent(false);
        }
    }

    public final String getName() {
        return name;
    }
}
