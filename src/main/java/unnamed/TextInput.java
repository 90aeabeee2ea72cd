/*
 * Text box that draws a string, and a caret encoded as character index × 2 plus a low bit that
 * marks the character under the caret as highlighted. With one visible line the text scrolls
 * sideways through scrollX. With more lines setText wraps the text by pixel width into lines, and
 * the view scrolls vertically through firstLine with a Scrollbar. setText and setCaret each re-run
 * ensureCaretVisible and then call Browser.markDirty, so only paint reads the resulting view
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput extends Component {
    private Browser owner;
    private String text;
    private int caret; // character index << 1; low bit set when a character is highlighted
    private Font font;
    private boolean focused;
    private int visibleLines;  // the number of visible rows
    private int firstLine;     // the line at the top
    private int scrollX;       // if visibleLines == 1, the number of pixels to move the text
    private Vector lines;
    private Scrollbar scrollBar;

    // width is the width of the input box, visibleLines is the number of visible text lines (only for textbox)
    public TextInput(Browser owner, int width, int visibleLines) {
        this.owner = owner;
        this.visibleLines = visibleLines;
        font = Font.getDefaultFont();
        this.width = width;
        // Two pixels of padding above and below the text rows; for example, a 12-pixel font with 3
        // lines gives 40.
        height = 2 + font.getHeight() * this.visibleLines + 2;
        text = "";
        scrollX = 0;
        // lines and scrollBar exist only when visibleLines > 1; the single-line paths never touch
        // them.
        if (this.visibleLines > 1) {
            firstLine = 0;
            lines = new Vector();
            scrollBar = new Scrollbar(0, 0, height);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(focused ? 0x000000 : 0x999999);
        g.drawRect(posX, posY, width - 1, height - 1);
        if (focused) {
            if (visibleLines == 1) {
                // An even caret draws a 1-pixel bar before the character, and an odd one fills the
                // width of the character at the caret.
                if ((caret & 1) == 0) {
                    g.setColor(0x000000);
                    g.fillRect(caretX(), posY + 2, 1, font.getHeight());
                } else {
                    g.setColor(0x66FFFF);
                    g.fillRect(caretX(), posY + 2, font.charWidth(text.charAt(caret >> 1)), font.getHeight());
                }
            } else {
                // Finds the caret row by adding up line lengths until caret falls below twice the
                // running total. For lines "abcd" and "ef" with caret 10 (character 5, 'f'), row 0
                // fails (10 < 8 is false) and leaves posInLine = 2; row 1 matches (10 < 12), so
                // the highlight covers character 1 of "ef".
                int row = lines.size() - 1;
                int posInLine = caret;
                int index = 0;
                for (int i = 0, j = lines.size(); i < j; i++) {
                    index += ((String) lines.elementAt(i)).length();
                    if (caret < index * 2) {
                        row = i;
                        break;
                    } else if (i < j - 1) {
                        // Hack: for the last break, index == text.length()
                        posInLine -= ((String) lines.elementAt(i)).length() * 2;
                    }
                }
                String line = "";
                // Row is negative only while lines is empty, before the first setText; the caret
                // is then drawn on row 0 of an empty line.
                if (row >= 0) {
                    line = (String) lines.elementAt(row);
                } else {
                    row = 0;
                }
                if ((posInLine & 1) == 0) {
                    g.setColor(0x000000);
                    // The vertical position is measured from firstLine, which ensureCaretVisible
                    // keeps within the visible rows.
                    g.fillRect(posX + 2 + font.substringWidth(line, 0, posInLine >> 1), posY + 2 + (row - firstLine) * font.getHeight(), 1, font.getHeight());
                } else {
                    g.setColor(0x66FFFF);
                    g.fillRect(posX + 2 + font.substringWidth(line, 0, posInLine >> 1), posY + 2 + (row - firstLine) * font.getHeight(), font.charWidth(line.charAt(posInLine >> 1)), font.getHeight());
                }
            }
        }

        // Set clipping
        int clipX = g.getClipX();
        // The current clip is saved so it can be restored after the text is drawn inside the
        // 2-pixel border.
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(posX + 2,
                  posY + 2,
                  width - 4,
                  height - 4);

        g.setColor(0x000000);
        g.setFont(font);
        if (visibleLines == 1) {
            // scrollX is zero or negative and shifts the text left to keep the caret in view.
            g.drawString(text, posX + 2 + scrollX, posY + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            // Only rows from firstLine onward are drawn, and at most visibleLines of them.
            for (int i = firstLine, j = lines.size(); i < j && i < firstLine + visibleLines; i++) {
                g.drawString((String) lines.elementAt(i), posX + 2, posY + 2 + (i - firstLine) * font.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
            scrollBar.setPosition(posX + width - scrollBar.getWidth(), posY);
            // The scrollbar gets the full content height and the scrolled offset in pixels.
            scrollBar.paint(g, lines.size() * font.getHeight(), firstLine * font.getHeight());
        }

        // Reset clipping
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setText(String text) {
        this.text = text;
        if (visibleLines > 1) {
            // Wrap the text into lines that fit the box
            lines.removeAllElements();
            int startIndex = 0;
            // The wrap width leaves out the 2-pixel borders and the scrollbar.
            int width = this.width - 4 - scrollBar.getWidth();
            int totalWidth = 0;

            // Greedy wrap by character: when a character would overflow, the line ends before it
            // and that character starts the next line with its own width. Words can split, but the
            // joined lines always equal the text, which the caret-row lookups depend on.
            for (int i = 0, j = this.text.length(); i < j; i++) {
                totalWidth += font.charWidth(this.text.charAt(i));
                if (totalWidth > width) {
                    lines.addElement(this.text.substring(startIndex, i));
                    startIndex = i;
                    totalWidth = font.charWidth(this.text.charAt(startIndex));
                }
            }

            // The remainder is always added, so empty text still yields one empty line.
            String line = this.text.substring(startIndex);
            lines.addElement(line);
        }
        ensureCaretVisible();
        Browser.markDirty();
    }

    public final void setCaret(int position) {
        caret = position;
        ensureCaretVisible();
        Browser.markDirty();
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    private void ensureCaretVisible() {
        // In single-line mode the caret box is kept at least 10 pixels inside each inner edge.
        if (visibleLines == 1) {
            int x = caretX();
            int width = caretWidth();
            // Scroll right
            if (x < posX + 2 + 10) {
                // Scrolls right by the shortfall, never past 0, so the text start never moves off
                // the left padding.
                scrollX += posX + 2 + 10 - x;
                if (scrollX > 0) {
                    scrollX = 0;
                }
            }
            // Scroll left
            else if (x + width > posX + this.width - 2 - 1 - 10) {
                scrollX += posX + this.width - 2 - 1 - 10 - (x + width);
                // Scroll right if too much text is hidden
                if (scrollX + font.stringWidth(text) < this.width - 5) {
                    scrollX = this.width - 5 - font.stringWidth(text);
                }
                if (scrollX > 0) {
                    scrollX = 0;
                }
            }
        } else {
            int startIndex = 0;
            int row = lines.size() - 1;
            for (int i = 0, j = lines.size(); i < j; i++) {
                startIndex += ((String) lines.elementAt(i)).length();
                if (caret < startIndex * 2) {
                    row = i;
                    break;
                }
            }
            if (row < 0) {
                row = 0;
            }

            // The view moves the least needed; for example, with 3 visible lines, firstLine 0 and
            // the caret on row 4, firstLine becomes 2.
            if (row < firstLine) {
                firstLine = row;
            } else if (row >= firstLine + visibleLines) {
                firstLine = row - visibleLines + 1;
            }
        }
    }

    private int caretX() {
        // The screen x of the caret includes the current horizontal scroll.
        return posX + 2 + scrollX + font.substringWidth(text, 0, caret >> 1);
    }

    private int caretWidth() {
        if ((caret & 1) == 0) {
            return 1;
        }
        // A highlighted character needs its own width plus 1 to stay inside the margin.
        return font.charWidth(text.charAt(caret >> 1)) + 1;
    }
}
