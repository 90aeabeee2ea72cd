/*
 * Drop-down selection control that keeps option labels and values in two parallel Vectors and
 * mirrors each label into a ListBox at the same index. handleKey runs a two-state machine: while
 * closed, FIRE or the left soft key opens the list; while open, UP and DOWN move the ListBox
 * cursor, and FIRE or the left soft key commits the cursor row as the value and closes it. getName
 * and getValue expose the committed choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class OptionsList extends Parameter {
    private String name;
    private ListBox listBox;
    private int state; // 0: list open, 1: list closed
    private Vector labels;
    private Vector values;
    /**
     * Written only by addOption; key handling commits through selectedValue and the ListBox
     * instead.
     */
    private int selectedIndex;
    private String selectedValue;

    // name: the name sent to the server
    public OptionsList(String name, ListBox listBox) {
        super();
        this.name = name;
        this.listBox = listBox;
        // Starts closed, so the first FIRE opens the list.
        state = 1;
        selectedIndex = -1;
        labels = new Vector();
        values = new Vector();
    }

    /**
     * Focus is forwarded to the ListBox; this control draws nothing itself.
     */
    public final void setEnabled(boolean enabled) {
        listBox.setFocused(enabled);
    }

    public final void setLayoutMode(int layoutMode) {
        // Not implemented
    }

    public final boolean handleKey(int keyCode) {
        switch (state) {
        // List open
        case 0:
            switch (keyCode) {
            case Canvas.UP:
                listBox.moveUp();
                return true;
            case Canvas.DOWN:
                listBox.moveDown();
                return true;
            case Canvas.FIRE:
            // The left soft key confirms like FIRE, committing the cursor row as the value and
            // closing the list.
            case Integer.MIN_VALUE:
                // The cursor index is used as an index into values, which relies on addOption
                // having added every ListBox item.
                int listIndex = listBox.getCursorIndex();
                // an empty list just closes
                if (listIndex < values.size()) {
                    selectedValue = (String) values.elementAt(listIndex);
                    // Only a valid row changes the ListBox selection; the list closes in either
                    // case.
                    listBox.setSelectedIndex(listIndex);
                }
                state = 1;
                listBox.setState(1);
                return true;
            // Returning true for sideways keys reports them handled while the list is open.
            case Canvas.RIGHT:
            case Canvas.LEFT:
                return true;
            default:
                return false;
            }
        // List closed
        default:
            switch (keyCode) {
            // While closed, only FIRE and the left soft key are taken; every other key returns
            // false.
            case Canvas.FIRE:
            case Integer.MIN_VALUE:
                state = 0;
                listBox.setState(0);
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Held UP or DOWN keeps moving the cursor only while the list is open.
     */
    public final boolean handleKeyRepeat(int keyCode) {
        switch (state) {
        case 0:
            switch (keyCode) {
            case Canvas.UP:
                listBox.moveUp();
                return true;
            case Canvas.DOWN:
                listBox.moveDown();
                return true;
            default:
                return false;
            }
        default:
            return false;
        }
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return selectedValue;
    }

    /**
     * Reports itself as sent no matter what state it is in.
     */
    public final boolean isSent() {
        return true;
    }

    /**
     * The label goes to both the Vector and the ListBox so their indices stay equal.
     */
    public final void addOption(String label, String value, boolean selected) {
        labels.addElement(label);
        values.addElement(value);
        listBox.addItem(label);
        // The first option becomes the default, and any later option flagged selected replaces it.
        // With A, B (selected), C the result is index 1 and value B. If two options are flagged,
        // the last one wins.
        if (labels.size() == 1 || selected) {
            selectedValue = value;
            selectedIndex = labels.size() - 1;
            listBox.setSelectedIndex(selectedIndex);
        }
    }
}
