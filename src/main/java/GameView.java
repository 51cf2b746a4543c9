/*
 * Draws a full-screen canvas that shows one centred text string from GameMidlet with a drop
 * shadow, and gives static helpers to the rest of the game. refresh asks for a repaint and waits
 * for it to finish. drawFrame hands drawing to whatever Util.screen holds. handleState receives
 * numbered events: it loads players once, arms or disarms the replay countdown, stops track 0,
 * replays track 0 when the countdown reaches zero, or clears the pending screen. run draws the
 * race track into its buffer and expects Util.screen to hold a RaceScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas implements Runnable {
    public static final Font fontSmall;

    public static final Font fontLarge;

    /**
     * Eight rows of three values, each 0, 1 or 2.
     */
    public static final byte[][] channelOrders;

    static {
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        channelOrders = new byte[][]{{0, 1,
                2}, {0, 2,
                1}, {2, 0,
                1}, {0, 0,
                0}, {2, 2,
                0}, {0, 2,
                2}, {2, 0,
                2}, {2,
                2, 2}};
        // The field is declared after this block but has no initializer of its own, so this -1 is
        // its starting value.
        replayCountdown = -1;
    }

    /**
     * -1 means disarmed. Events 1 and 4 in handleState set it to 20, and each event 5 lowers it by
     * one while Entity.util is shown.
     */
    public static int replayCountdown;

    /**
     * Unlike the no-argument constructor, this one leaves the display mode alone and requests no
     * paint.
     */
    public GameView(final boolean supressKeyEvents) {
        super(false);
    }

    public GameView() {
        super(false);
        this.setFullScreenMode(true);
        this.repaint();
        // serviceRepaints blocks until the requested paint has run, so the canvas has been drawn
        // once before the constructor returns.
        this.serviceRepaints();
    }

    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void drawFrame(final Graphics g) {
        // Util.screen must be non-null when a frame is drawn.
        Util.screen.render(g);
    }

    public static final void setDrawColor(final Graphics g,
                                          final int color) {
        g.setColor(color);
    }

    public void paint(final Graphics g) {
        // Draws the text twice, black one pixel down and right, then white, to give a shadow.
        // The anchor is HCENTER | TOP, and half the font height is subtracted to centre it
        // vertically.
        g.setColor(1250353);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setFont(GameView.fontLarge);
        g.setColor(0);
        g.drawString(GameMidlet.getString(21),
                (this.getWidth() >> 1) + 1,
                (this.getHeight() >> 1) + 1 - (GameView.fontLarge
                        .getHeight() >> 1),
                Graphics.HCENTER | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(GameMidlet.getString(21),
                this.getWidth() >> 1,
                (this.getHeight() >> 1) - (GameView.fontLarge.getHeight()
                        >> 1),
                Graphics.HCENTER | Graphics.TOP);
    }

    public static final void handleState(
            final int event,
            final int transitionId,
            final int keyMask) {
        // The event codes fall into five groups: 1/4, 2/3, 5, 6 and 8. Any other code does
        // nothing.
        switch (event) {
            case 1:
            case 4: {
                // initPending makes sure the players are loaded only once, on the first 1 or 4
                // event after it is set.
                if (Util.initPending) {
                    Sprite.loadPlayers();
                    Util.initPending = false;
                }

                if (!Util.gameActive) {
                    return;
                }

                // The countdown is armed only when no race screen exists or a menu is active, and
                // a track is current.
                if (RaceScreen.instance != null && !Menu.menuActive) {
                    return;
                }

                if (Sprite.currentTrack == -1) {
                    return;
                }

                // With Entity.util shown, the replay runs on the 20th event 5 after this.
                GameView.replayCountdown = 20;
                return;
            }
            case 2:
            case 3: {
                if (!Util.gameActive) {
                    return;
                }

                // Events 2 and 3 only stop track 0 while the game is active.
                Sprite.unloadTrack(0, false);
                return;
            }
            case 5: {
                if (Entity.util.isShown()) {
                    --GameView.replayCountdown;
                    // Only the exact step to zero replays, so a disarmed countdown at -1 keeps
                    // counting down without triggering.
                    if (GameView.replayCountdown == 0) {
                        Sprite.replayTrack(0);
                    }
                    return;
                }
                return;
            }
            case 6:
                GameView.replayCountdown = -1;
                return;
            case 8:
                Util.pendingScreen = null;
        }
    }

    /**
     * The cast fails with a ClassCastException if Util.screen holds anything other than a
     * RaceScreen.
     */
    public void run() {
        ((RaceScreen) Util.screen).drawTrackToBuffer();
    }
}
