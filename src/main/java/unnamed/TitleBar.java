/*
 * Top bar that draws a gradient background, a title shortened to fit, and an optional progress
 * bar. update(delta) advances the bar, which restarts from empty after passing 30000.
 * startProgress shows the bar; the first startFade after it draws the bar full and hides it once
 * more than 200 delta units have built up in update.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TitleBar {
    private int width;
    private int height;
    private Font font;
    private String title;
    private boolean visible;
    private boolean progressVisible;
    private int progress;
    private boolean fading;
    private int fadeTicks;
    private boolean fadeStarted;

    public TitleBar(int width) {
        this.width = width;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        height = font.getHeight() + 2;
        visible = true;
        progressVisible = false;
        fading = false;
        fadeStarted = false;
    }

    public final void update(int delta) {
        if (progressVisible) {
            progress += delta;
            // Bar width is 26 × progress / 30000 pixels; for example, progress 15000 gives 13.
            if (progress > 30000) {
                progress = 0;
            }
        }
        if (fading) {
            fadeTicks += delta;
            // After the fade time both flags clear, so the bar disappears on the next paint.
            if (fadeTicks > 200) {
                fading = false;
                progressVisible = false;
            }
        }
    }

    public final void paint(Graphics g) {
        if (visible) {
            g.setClip(0, 0, width, height);
            Gradient.fillGradient(g, 0, 0, width, height, 0x0B0D73, 0x0F13A7);
            g.setColor(0x000000);
            g.fillRect(0, height - 1, width, 1);
            if (title != null) {
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawString(title, 2, 1, Graphics.LEFT | Graphics.TOP);
            }
            if (progressVisible) {
                g.setColor(0xFFFFFF);
                int x = width - 30 - 5;
                int y = (height - 6) >> 1;
                g.drawRect(x, y, 29, 5);
                if (fading) {
                    // While fading, the bar is drawn completely full.
                    progress = 30000;
                }
                g.fillRect(x + 2, y + 2, 26 * progress / 30000, 2);
            }
        }
    }

    public final void setTitle(String title) {
        // The title may use the bar width minus 44 pixels.
        int width = this.width - 22 - 20 - 2;
        if (font.stringWidth(title) > width) {
            String ellipse = "..";
            int ellipseWidth = font.stringWidth(ellipse);
            int totalWidth = 0;
            int i = 0;
            // Counts characters until the running width plus ".." passes the room or the text
            // ends; the character that made it pass is still kept before the "..".
            do {
                totalWidth += font.charWidth(title.charAt(i++));
            } while (i < title.length() && totalWidth + ellipseWidth <= width);
            title = title.substring(0, i) + ellipse;
        }
        this.title = title;
    }

    public final int getHeight() {
        return height;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void startProgress() {
        progressVisible = true;
        progress = 0;
        fading = false;
        fadeStarted = false;
    }

    public final void startFade() {
        // The guard means repeated calls do not restart the fade timer until startProgress clears
        // fadeStarted.
        if (!fadeStarted) {
            fadeStarted = true;
            fading = true;
            fadeTicks = 0;
        }
    }
}
