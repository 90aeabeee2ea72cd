package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A text, password or textarea value typed on the phone keypad by multi-tap: a digit key inserts
 * its first character as pending (highlighted), the same key again cycles it through the key's
 * characters, and another key or a second without keys commits it.
 */
public final class InputField extends Parameter {

    private String name;
    private TextInput textInput;
    private StringBuffer text;
    private int caret; // character index
    private boolean pending; // the character at the caret is still cycling
    private int pendingKey;
    private int pendingIndex;
    private int idleTime;
    private int shownLength;

    public InputField(String name, String value, TextInput textInput) {
        this.name = name;
        this.textInput = textInput;
        text = new StringBuffer(value == null ? "" : value);
        caret = text.length();
        show();
    }

    public final boolean handleKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so the difference indexes KEY_CHARS.
            String chars = KEY_CHARS[keyCode - Canvas.KEY_NUM0];
            if (pending && keyCode == pendingKey) {
                // Cycling wraps: pressing 2 four times ends on '2', a fifth time on 'a' again.
                pendingIndex = (pendingIndex + 1) % chars.length();
                // The pending character sits at caret; the caret only moves past it on commit.
                text.setCharAt(caret, chars.charAt(pendingIndex));
            } else {
                // Committing first puts the new character after the one just typed.
                commit();
                text.insert(caret, chars.charAt(0));
                pending = true;
                pendingKey = keyCode;
                pendingIndex = 0;
            }
            // Each press restarts the wait before update commits.
            idleTime = 0;
        } else if (keyCode == Canvas.KEY_STAR) {
            // Deletes the pending character, else the one before the caret.
            if (pending) {
                text.deleteCharAt(caret);
                pending = false;
            } else if (caret > 0) {
                text.deleteCharAt(--caret);
            }
        } else if (handleKeyRepeat(keyCode)) {
            return true;
        } else {
            // Other keys leave the field to the browser.
            commit();
            show();
            // false tells the caller the key was not used by the field.
            return false;
        }
        show();
        return true;
    }

    /**
     * LEFT and RIGHT commit and move the caret one character, also while held.
     */
    public final boolean handleKeyRepeat(int keyCode) {
        if (keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT) {
            return false;
        }
        commit();
        if (keyCode == Canvas.LEFT && caret > 0) {
            caret--;
        } else if (keyCode == Canvas.RIGHT && caret < text.length()) {
            caret++;
        }
        show();
        return true;
    }

    public final void update(int deltaTime) {
        if (pending) {
            idleTime += deltaTime;
            // A pending character is committed once more than COMMIT_TIME passes without a key.
            if (idleTime > COMMIT_TIME) {
                commit();
                show();
            }
        }
    }

    public final void setLayoutMode(int layoutMode) {
    }

    public final void setEnabled(boolean enabled) {
        // Leaving the field commits a pending character before focus goes.
        if (!enabled) {
            commit();
            show();
        }
        textInput.setFocused(enabled);
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return text.toString();
    }

    public final boolean isSent() {
        return true;
    }

    private void commit() {
        if (pending) {
            pending = false;
            // The caret moves past the character that was just fixed.
            caret++;
        }
    }

    private void show() {
        // The caret goes as index*2, plus 1 while its character is pending: caret 3, pending,
        // gives 7.
        int position = (caret << 1) | (pending ? 1 : 0);
        // TextInput measures the caret against its text, so the text grows before the caret
        // moves on and shrinks after it has moved back.
        if (text.length() < shownLength) {
            textInput.setCaret(position);
            textInput.setText(text.toString());
        } else {
            textInput.setText(text.toString());
            textInput.setCaret(position);
        }
        shownLength = text.length();
    }

    /**
     * The idle time, in the units update receives, after which a pending character is committed.
     */
    private static final int COMMIT_TIME = 1000;

    /**
     * Indexed by digit; each entry ends with its digit, so cycling reaches the digit itself.
     */
    private static final String[] KEY_CHARS = {
        " 0", ".,?!'\"-()@/:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
}
