/*
 * Abstract full-screen canvas that keeps layout, music looping and frame-request state in static
 * fields so other code reaches them without a reference. The constructor registers the instance;
 * sizeChanged and updateLayout centre a play area on the screen, then computeRepaintArea derives a
 * thin strip above the bottom HUD band, which requestFrame repaints and services at once.
 * Subclasses supply run, which startThread launches on a new thread.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, PlayerListener {

    public static boolean looping;
    public static int activeTrack = -1;
    public static Player player;
    public static TowerWars game;
    public static GameCanvas instance;

    public Thread gameThread;

    public static int screenWidth;
    public static int screenHeight;

    public static int originX;
    public static int originY;

    public static int areaWidth;
    public static int areaHeight;
    public static int centerX;

    public static int halfWidth;
    public static int halfHeight;

    public static boolean sizeLocked;
    public static boolean paused;

    /**
     * True while the loading screen shows, so that each loaded sprite advances the loading strip.
     */
    public static boolean repaintPending;

    public static int tickCount;
    public static int tickLimit;

    public static int repaintX;
    public static int repaintY;
    public static int repaintWidth;

    public static Font font = GameResources.font;

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            // On end of media a looping track restarts; otherwise activeTrack is cleared and the
            // player stopped and deallocated, with any exception ignored.
            if (GameCanvas.player != null && event.equals(PlayerListener.END_OF_MEDIA)) {
                if (looping) {
                    player.start();
                } else {
                    activeTrack = -1;
                    player.stop();
                    player.deallocate();
                }
            }
        } catch (Exception e) {
        }
    }

    public GameCanvas(TowerWars game) {
        // false keeps key events delivered to the key methods.
        super(false);
        setFullScreenMode(true);
        instance = this;
        GameCanvas.game = game;
        GameResources.initSpriteFlags();
    }

    public final void updateLayout(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        halfWidth = areaWidth >> 1;
        halfHeight = areaHeight >> 1;
        // Centres the area: a 240-wide screen with a 176-wide area gives originX 32, halfWidth 88
        // and centerX 120.
        originX = (screenWidth - areaWidth) >> 1;
        originY = (screenHeight - areaHeight) >> 1;
        centerX = originX + halfWidth;
        computeRepaintArea();
    }

    public static void computeRepaintArea() {
        // Strip 16 pixels narrower than the screen, centred on centerX, its top one HUD height
        // above the bottom edge.
        repaintWidth = screenWidth - 16;
        repaintX = centerX - (repaintWidth >> 1);
        repaintY = screenHeight - getHudHeight();
    }

    public static int getHudHeight() {
        // Font height plus 6 pixels of padding.
        return 5 + GameUtils.getFontHeight(font) + 1;
    }

    public final void sizeChanged(int w, int h) {
        // While sizeLocked is set, size changes are ignored.
        if (!sizeLocked) {
            screenWidth = w;
            screenHeight = h;
            updateLayout(w, h);
        }
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stopThread() {
        gameThread = null;
    }

    public static void requestFrame() {
        // tickCount counts requests but never exceeds tickLimit.
        if (tickCount < tickLimit) {
            tickCount++;
        }
        // Repaints only a 3-pixel-high strip, and serviceRepaints blocks until it is painted.
        instance.repaint(repaintX, repaintY, repaintWidth, 3);
        instance.serviceRepaints();
    }

    public abstract void run();
}
