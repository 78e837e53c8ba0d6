/*
 * The game's resource tables: file names, loaded images and sounds with their reference counts,
 * the sprite regions of the image sheets, the texts and the sound and vibration settings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameResources {

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Sound is on.
     */
    public static boolean soundOn = true;

    /**
     * Vibration is on.
     */
    public static boolean vibrationOn = true;

    /**
     * Index below 30: PNG images; 30 to 34: sounds, each a 4-byte big-endian length and then MIDI
     * bytes. Sound 29 + n is the tune of Game.playEvent(n): 30 and 31 are the menu and play music.
     */
    public static final String[] resourceFileNames = {
        "hud.png", "towers.png", "enemies.png", "effects.png", "shadow.png",
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        "menu.snd", "play.snd", "build.snd", "result.snd", "done.snd"};

    public static Image[] images = new Image[30];
    public static int[] useCounts = new int[30];
    public static byte[][] soundData = new byte[35][];

    /**
     * Sprite id 35 + row: {image, x, y, w, h, flags}.
     */
    public static final int[][] spriteRects = {
        {0, 0, 0, 12, 16, 0},   // 35 gold icon
        {0, 0, 0, 12, 12, 0},   // 36 score icon
        {0, 0, 0, 6, 6, 0},     // 37 rank pip, reached
        {0, 0, 0, 4, 4, 0},     // 38 rank pip, open
        {1, 0, 0, 16, 22, 0},   // 39 to 47 towers, one per model
        {1, 0, 0, 18, 24, 0},
        {1, 0, 0, 20, 26, 0},
        {1, 0, 0, 22, 28, 0},
        {1, 0, 0, 24, 30, 0},
        {1, 0, 0, 26, 32, 0},
        {1, 0, 0, 28, 34, 0},
        {1, 0, 0, 30, 36, 0},
        {1, 0, 0, 32, 38, 0},
        {4, 0, 0, 24, 10, 0},   // 48 shadow
        {2, 0, 0, 16, 18, 0},   // 49 to 53 enemies, one per kind
        {2, 0, 0, 18, 20, 0},
        {2, 0, 0, 20, 22, 0},
        {2, 0, 0, 22, 24, 0},
        {2, 0, 0, 24, 26, 0},
        {3, 0, 0, 6, 6, 0},     // 54 shot, spark, dust, aura, slow mark, muzzle flash
        {3, 0, 0, 14, 14, 0},   // 55 impact and death
        {3, 0, 0, 8, 32, 0}};   // 56 column piece

    public static boolean[] spriteLoaded;

    /**
     * One row per text, one column per variant; variant picks the column.
     */
    public static final String[][] labelTable = {
        {"Play"}, {"Options"}, {"Exit"}, {"Sound"}, {"Vibration"}, {"Health bars"}, {"On"}, {"Off"},
        {"Resume"}, {"Main menu"}, {"Pause"}, {"Back"}, {"Upgrade"}, {"Sell"}, {"Victory"},
        {"Defeat"}, {"Score"}, {"Lives"}, {"Wave"}, {"Loading"}, {"Max"}, {"Tower"}, {"TowerWars"},
        {"Press a key"}};
    public static int variant = 0;

    public static void initSpriteFlags() {
        spriteLoaded = new boolean[spriteRects.length];
    }

    public static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }
}
