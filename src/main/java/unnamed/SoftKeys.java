package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas subclass that hosts a {@link Browser} instance and propagates
 * key events, paint requests, and soft-key text changes.
 * <p>
 * Softkey labels are requested via {@code setLeftLabel(String)} /
 * {@code setRightLabel(String)}; {@code updateLeftCommand} /
 * {@code updateRightCommand} then create or remove the matching
 * {@code Command}, and {@code commandAction} forwards it to the scene
 * as a special key code.
 */
public final class SoftKeys extends Canvas implements CommandListener {

    /** Accumulated hold time before a held key starts repeating. */
    private static final int HOLD_TICKS = 400;
    /** Accumulated time between repeats once holding has begun. */
    private static final int REPEAT_TICKS = 100;

    /**
     * The scene is null until setScene; a key pressed before that is ignored, and commands only
     * come with the labels that the scene sets.
     */
    private Browser scene;         /* Hosted browser canvas.               */
    private boolean keyHeld;         /* True while any key is held.          */
    private int heldKey;             /* Single key held down (for repeat).   */
    private int holdTicks;           /* Time the held key has been down.     */
    private int repeatTicks;         /* Time since last repeat.              */

    /* ─── Softkey label state ───────────────────────────────────────────── */
    private static String leftLabelText;    /* Pending left label text.         */
    private static String rightLabelText;   /* Pending right label text.        */
    private static boolean leftLabelDirty;   /* True when left label needs swap. */
    private static boolean rightLabelDirty;  /* True when right label needs swap.*/
    private static Command leftCommand;    /* Current Left command (null = none) */
    private static Command rightCommand;   /* Current Right command (null = none)*/

    /**
     * Constructs the SoftKeys canvas with this as the command listener.
     */
    public SoftKeys() {
        setCommandListener(this);
    }

    /**
     * Sets the hosted {@link Browser} scene instance.
     * <p>
     * Until this is called, {@code paint()} shows a loading placeholder.
     */
    public final void setScene(final Browser scene) {
        this.scene = scene;
    }

    /**
     * Advances the key-hold timers by the given amount and applies
     * pending softkey label changes.
     * <p>
     * After a short initial delay a held key is repeatedly forwarded
     * to the scene.
     */
    public final void tick(final int ticks) {
        if (keyHeld) {
            holdTicks += ticks;
            // Repeats start once held longer than 400 units, then fire every time more than 100
            // have accumulated.
            if (holdTicks > HOLD_TICKS) {
                repeatTicks += ticks;
                if (repeatTicks > REPEAT_TICKS) {
                    repeatTicks = 0;
                    scene.keyRepeated(heldKey);
                }
            }
        }
        updateLeftCommand();
        updateRightCommand();
    }

    /**
     * Paints the scene, or a placeholder if no scene is hosted yet.
     */
    protected final void paint(final Graphics g) {
        if (scene == null) {
            final int w = getWidth();
            final int h = getHeight();
            final Font f = Font.getDefaultFont();
            g.setClip(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            g.setColor(0x000000);
            g.setFont(f);
            // Text sits one font height above the bottom edge, plus the softkey bar height, which
            // is currently 0.
            g.drawString("Loading...", w >> 1, h - getLabelOffset() - f.getHeight(), Graphics.HCENTER | Graphics.TOP);
        } else {
            scene.paint(g);
        }
    }

    /**
     * Maps device key codes to engine keycodes and forwards to the scene.
     */
    protected final void keyPressed(final int keyCode) {
        if (scene == null) {
            return;
        }
        final int k = mapKey(keyCode);
        scene.keyPressed(k);
        keyHeld     = true;
        heldKey     = k;
        holdTicks   = 0;
        repeatTicks = 0;
    }

    /**
     * Clears the held-key state on key release.
     */
    protected final void keyReleased(final int keyCode) {
        keyHeld = false;
    }

    /**
     * Commands/actions dispatcher — forwards softkey commands to the scene.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == leftCommand) {
            // The two lowest int values are reserved codes for the softkeys so they cannot collide
            // with mapped keys or game actions.
            scene.keyPressed(Integer.MIN_VALUE);
        } else if (command == rightCommand) {
            scene.keyPressed(Integer.MIN_VALUE + 1);
        }
    }

    /**
     * Maps device-specific key codes to scene keycodes.
     * <p>
     * Digits 0-9, '*', and '#' pass through unchanged; all other keys
     * use the device's {@code getGameAction} mapping.
     */
    private int mapKey(final int keyCode) {
        int k = keyCode;
        switch (k) {
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                /* Pass digits, '*', '#' through unchanged.  */
                break;
            default:
                // Keys with no game action map to 0, so several unmapped keys reach the scene as
                // the same code.
                k = getGameAction(k);
        }
        return k;
    }

    /**
     * Returns the label of the left softkey (pending or current),
     * or null if none is mapped.
     */
    public static String getLeftLabel() {
        // A pending label is reported before it is applied, so callers see the value they just
        // set.
        if (leftLabelDirty) {          /* pending label not yet applied    */
            return leftLabelText;
        }
        if (leftCommand == null) {
            return null;
        }
        return leftCommand.getLabel();
    }

    /**
     * Requests a new left-softkey label.
     *
     * @param s label text, or null to remove the left command
     */
    public static void setLeftLabel(final String s) {
        leftLabelText  = s;
        leftLabelDirty = true;
    }

    /**
     * Requests a new right-softkey label.
     *
     * @param s label text, or null to remove the right command
     */
    public static void setRightLabel(final String s) {
        rightLabelText  = s;
        rightLabelDirty = true;
    }

    /**
     * Swaps the left command when the pending label changes.
     * <p>
     * If the label is null, removes the existing command.
     * Otherwise creates a new {@code OK} command and adds it to the canvas.
     */
    private void updateLeftCommand() {
        if (leftLabelDirty) {
            if (leftLabelText == null) {
                if (leftCommand != null) {
                    removeCommand(leftCommand);
                    leftCommand = null;
                }
            } else {
                if (leftCommand != null) {
                    removeCommand(leftCommand);
                }
                // A fresh Command is made each time because a Command label is fixed;
                // commandAction matches it by identity.
                leftCommand = new Command(leftLabelText, Command.OK, 1);
                addCommand(leftCommand);
            }
            leftLabelDirty = false;
        }
    }

    /**
     * Swaps the right command when its pending label changes.
     */
    private void updateRightCommand() {
        if (rightLabelDirty) {
            if (rightLabelText == null) {
                if (rightCommand != null) {
                    removeCommand(rightCommand);
                    rightCommand = null;
                }
            } else {
                if (rightCommand != null) {
                    removeCommand(rightCommand);
                }
                // BACK type lets the device place this command on the right softkey; the placement
                // itself is up to the device.
                rightCommand = new Command(rightLabelText, Command.BACK, 1);
                addCommand(rightCommand);
            }
            rightLabelDirty = false;
        }
    }

    /**
     * Bottom-softkey bar height in pixels; always 0.
     */
    public static int getLabelOffset() {
        return 0;
    }
}
