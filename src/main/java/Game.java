/*
 * The game canvas: the loading strip, the menus, a map in play with its waves, towers, shots and
 * HUD, and the result. Keys are queued by the event thread and handled by the game loop.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game state is kept in static fields, so only one map is in play at a time, and startMap
 * resets that state for each new map. The instance holds only the key queue, which the event
 * thread fills and the game loop empties.
 */
public final class Game extends GameCanvas {

    // Text rows of GameResources.labelTable.
    private static final int PLAY = 0, OPTIONS = 1, EXIT = 2, SOUND = 3, ON = 6, OFF = 7, RESUME = 8,
        MAIN_MENU = 9, PAUSE = 10, BACK = 11, UPGRADE = 12, SELL = 13, VICTORY = 14, DEFEAT = 15, SCORE = 16,
        LIVES = 17, WAVE = 18, LOADING = 19, MAX = 20, TOWER = 21, TITLE = 22, PRESS_A_KEY = 23;
    // Screens.
    static final int MAIN = 0, MAPS = 1, OPTIONS_MENU = 2, PLAYING = 3, RESULT = 4;
    /**
     * The soft keys are matched by their raw key codes. handleKey gives them action 0, so a soft
     * key is never mistaken for FIRE or for a direction.
     */
    private static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;
    // Milliseconds before the first wave and between two waves.
    private static final int WAVE_PAUSE = 4000;
    /**
     * Sprite ids 37 up to 35 + spriteRects.length - 1 (37 to 56, twenty sprites) are loaded by
     * startMap and released by endMap. Ids 35 and 36, the gold and score icons, are loaded once in
     * run and stay loaded.
     */
    private static final int FIRST_GAME_SPRITE = 37;

    /**
     * Used by paintPlay to jitter the view while shake is above zero.
     */
    public static Random random = new Random();
    /**
     * One row for each route square, running from index 0 at the start of the path chain to the
     * base at waypointCount - 1. Each row holds {pixel centre x, pixel centre y, lane axis}.
     */
    public static int[][] waypoints;
    public static int waypointCount;
    /**
     * Has a one-square border on every side, so map square (x, y) is cells[x + 1][y + 1]. The
     * border entries stay null.
     */
    public static MapCell[][] cells;
    /**
     * Holds 1 for rock and for the whole border ring, and 0 otherwise. It uses the same +1 offset
     * as cells.
     */
    public static byte[][] blocked;
    /**
     * The open set of the A* search. findRoute clears it before each search.
     */
    public static Vector openList = new Vector();
    /**
     * Uses plain map coordinates with no border. Each entry is the square's position along the
     * route, or -1 for a square off the route.
     */
    public static byte[][] cellIndex;
    /**
     * One Vector for each route square, all created empty by findRoute.
     */
    public static Vector[] cellLists;
    public static Vector enemies = new Vector();
    public static Vector particles = new Vector();
    static Vector missiles = new Vector();

    /**
     * Sprite ids are spriteRects rows plus 35, so 35 is the gold icon and 36 is the score icon.
     */
    public static int goldIconId = 35, scoreIconId = 36;
    public static int[] ringSprites = {37, 38};
    /**
     * The static block fills each row with a single sprite, 39 + model.
     */
    public static int[][] towerSprites = new int[9][16];
    public static int shadowSprite = 48;
    /**
     * Each enemy kind's row is filled with sprite 49 + kind.
     */
    public static int[][] enemySprites = new int[5][8];
    public static int slowIconSprite = 54, hitFrame = 54;
    public static int[] sparkColor = {54}, dustColor = {54}, auraSprites = {54};
    public static int[] walkFrames = {55, 55, 55, 55, 55}, attackFrames = {55, 55, 55, 55, 55, 55};
    public static int[][] towerFrames = new int[19][8], enemyFrames = new int[6][5];
    public static int[][] columnSprites = {{56, 56}, {56, 56}, {56, 56}};

    /**
     * phase 0 is the free cursor, 1 means a choice menu is open and 2 means a tower preview is
     * being placed. shake is the jitter radius in pixels: a value of 2 moves the view by -2 to 2
     * on each axis. While idleTicks is below 20 the lives text flashes.
     */
    public static int lives, gold, score, phase, remaining, activeCells, shake, idleTicks, auraIndex;
    /**
     * The '#' key toggles this between 1 and 2, and the elapsed milliseconds are multiplied by it.
     */
    public static int gameSpeed = 1;
    /**
     * Copied from the screen width in run. The gold icon and amount are drawn left of it, at hudX
     * - 70 and hudX - 54.
     */
    public static int hudX;
    public static int tileSize = 32;
    public static int maxBarHeight;
    /**
     * The static block fills every entry with 0x80000000: black with alpha 128.
     */
    public static int[] pixelBuffer = new int[32 * 32];
    /**
     * healthScale comes from field 4 of the current wave, and rewardScale from the map header.
     */
    public static float healthScale = 1.0F, rewardScale = 1.0F;
    public static boolean boostEnabled;
    public static float[] healthBoost = {1.5F, 1.5F, 1.5F, 1.5F, 1.5F};
    public static float[] damageBoost = {2.0F, 2.0F, 2.0F, 2.0F, 2.0F};
    public static float[] bonusMultipliers = {2.0F, 2.0F, 2.0F, 2.0F, 2.0F};
    public static float[] scoreTable = {1.0F, 2.0F};
    /**
     * startMap sets scoreIndex to the map's index and scoreMode to -1.
     */
    public static int scoreIndex, scoreMode;
    public static boolean showHealthBars = true;
    /**
     * When true, the map ends, and the result screen shows Defeat instead of Victory.
     */
    public static boolean baseDestroyed;
    /**
     * Holds the message of the last exception caught by readMaps or playEvent.
     */
    public static String errorMessage;
    /**
     * Only one event sound plays at a time: playEvent closes the previous player before creating
     * the next.
     */
    public static Player secondaryPlayer;

    /**
     * One of MAIN, MAPS, OPTIONS_MENU, PLAYING or RESULT. The pause menu is PLAYING with paused
     * set.
     */
    static int screen = MAIN;
    static String title;
    // Each map is a Vector of its lines in maps.txt: the header, the grid, then one line a wave.
    static Vector maps = new Vector();
    /**
     * Measured in squares, not counting the border.
     */
    static int mapWidth, mapHeight;
    /**
     * One row per wave, each with six fields in the order listed in the startMap comment.
     */
    static float[][] waves;
    /**
     * waveIndex is the next wave to spawn from, spawned counts that wave's enemies so far, and
     * spawnTimer holds the milliseconds left before the next spawn.
     */
    static int waveIndex, spawned, spawnTimer;
    // The era: the highest wave type reached, which every tower follows.
    static int type;
    /**
     * Set once the base falls or the last wave is cleared. From then on, play keys and spawning
     * stop until activeCells reaches 0.
     */
    static boolean ending;
    /**
     * cursorX and cursorY are map squares. viewX and viewY are the pixel position of the screen's
     * top-left corner on the map.
     */
    static int cursorX, cursorY, viewX, viewY;
    /**
     * The tower being placed while phase is 2. It follows the cursor.
     */
    static MapObject preview;
    /**
     * The tower under the cursor when the choice menu opened. It is null when the menu lists
     * models to build.
     */
    static MapCell selected;
    /**
     * Maps each row of the build menu to its tower model number.
     */
    static int[] models;
    // Set by hideNotify and resumeGame on the event thread; the game loop pauses a map in play.
    static boolean pauseRequested;

    /**
     * keyPressed on the event thread appends to this queue. update removes from the front, so keys
     * are handled in the order they were pressed.
     */
    private final Vector keys = new Vector();

    static {
        // i / 16 is the model row and i % 16 the column. For example, i = 20 lands in row 1,
        // column 4, which gets sprite 40.
        for (int i = 0; i < 9 * 16; i++)
            towerSprites[i / 16][i % 16] = 39 + i / 16;
        for (int i = 0; i < 5 * 8; i++)
            enemySprites[i / 8][i % 8] = 49 + i / 8;
        for (int i = 0; i < 19 * 8; i++)
            towerFrames[i / 8][i % 8] = 54;
        for (int i = 0; i < 6 * 5; i++)
            enemyFrames[i / 5][i % 5] = 55;
        for (int i = 0; i < pixelBuffer.length; i++)
            pixelBuffer[i] = 0x80000000;
    }

    /**
     * Private: instances are created only through createCanvas.
     */
    private Game(TowerWars midlet) {
        super(midlet);
        // Sets the menu style: a yellow focused row, white arrows of size 5 and 6 pixels between
        // lines.
        TextMenu.setFocusColor(255, 210, 0);
        TextMenu.arrowSize = 5;
        TextMenu.arrowR = TextMenu.arrowG = TextMenu.arrowB = 255;
        TextMenu.lineSpacing = 6;
        // The loading screen shows until run() has loaded the sounds and the sprites.
        repaintPending = true;
    }

    public static Game createCanvas(TowerWars midlet) {
        return new Game(midlet);
    }

    /**
     * Runs the whole game on the game thread. It loads resources behind the loading screen, opens
     * the main menu and then loops at about 20 frames a second.
     */
    public void run() {
        // Called before hudX and maxBarHeight copy screenWidth and screenHeight.
        sizeChanged(getWidth(), getHeight());
        hudX = screenWidth;
        maxBarHeight = screenHeight;
        // Must come before showMain, because the Play menu lists the names of the maps read here.
        readMaps();
        tickCount = 0;
        // paint draws the loading bar as repaintWidth * tickCount / tickLimit, so with a limit of
        // 7 a tickCount of 3 fills three sevenths of the bar.
        tickLimit = 7;
        // Ids 30 to 34 are the five sounds listed in resourceFileNames.
        for (int id = 30; id < 35; id++) {
            GameUtils.loadData(id);
            requestFrame();
        }
        GameUtils.loadSprite(goldIconId);
        GameUtils.loadSprite(scoreIconId);
        // Ends the loading screen: from here paint draws the menus.
        repaintPending = false;
        showMain();
        long last = System.currentTimeMillis();
        // The loop keeps running only while gameThread still refers to this thread, so changing
        // that field stops it.
        while (gameThread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // Play time follows the real time elapsed, so a slow frame advances the game further.
            update((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                // Aims for frames 50 ms apart but always sleeps at least 5 ms. A frame that took
                // 12 ms sleeps 38 ms; one that took 60 ms sleeps 5 ms.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
    }

    protected void keyPressed(int keyCode) {
        // Only queues the key; all handling happens on the game loop, in update.
        keys.addElement(new Integer(keyCode));
    }

    protected void hideNotify() {
        // Pauses as the left soft key does, and stops the music until resumeGame.
        pauseRequested = true;
        GameUtils.stopMusic();
    }

    /**
     * Called by TowerWars.startApp after a pause: a map in play comes back paused.
     */
    public static void resumeGame() {
        // The request is read by the next update, which pauses only a map in play that is not
        // already paused or ending. playMusic starts the tune for the current screen.
        pauseRequested = true;
        playMusic();
    }

    /**
     * Checks the pause request before handling queued keys, so a key pressed in the same frame
     * goes to the pause menu.
     */
    void update(int elapsed) {
        if (pauseRequested && screen == PLAYING && !paused && !ending)
            pause();
        // Cleared even when it did not pause anything, so a request made on a menu screen is
        // dropped.
        pauseRequested = false;
        while (keys.size() > 0) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            handleKey(key);
        }
        if (screen == PLAYING && !paused)
            updatePlay(elapsed * gameSpeed);
    }

    /**
     * Any key leaves the result screen. During play the keys go to playKey, but are ignored while
     * the map is ending. The right soft key goes back from the maps and options menus. All other
     * cases navigate the current menu, and its last branches serve the pause menu.
     */
    void handleKey(int key) {
        int action = key == LEFT_SOFT_KEY || key == RIGHT_SOFT_KEY ? 0 : getGameAction(key);
        if (screen == RESULT) {
            showMain();
        } else if (screen == PLAYING && !paused) {
            if (!ending)
                playKey(key, action);
        } else if (key == RIGHT_SOFT_KEY && (screen == MAPS || screen == OPTIONS_MENU)) {
            showMain();
        } else {
            int choice = menuChoice(action);
            if (choice < 0)
                return;
            if (screen == MAIN && choice == 0) {
                String[] names = new String[maps.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = split((String) ((Vector) maps.elementAt(i)).elementAt(0))[0];
                showMenu(MAPS, PLAY, names);
            } else if (screen == MAIN && choice == 1) {
                showMenu(OPTIONS_MENU, OPTIONS, optionItems());
            } else if (screen == MAIN) {
                GameUtils.stopMusic();
                game.exitRequested();
            } else if (screen == MAPS) {
                // The list of names was built in map order, so the choice is also the index of the
                // map.
                startMap(choice);
            } else if (screen == OPTIONS_MENU) {
                // The options rows are sound, vibration and health bars, in the same order as
                // optionItems.
                if (choice == 0) {
                    GameResources.soundOn = !GameResources.soundOn;
                    if (GameResources.soundOn)
                        playMusic();
                    else
                        GameUtils.stopMusic();
                } else if (choice == 1) {
                    GameResources.vibrationOn = !GameResources.vibrationOn;
                } else {
                    showHealthBars = !showHealthBars;
                }
                // Rebuilt so that the row shows its new On or Off text. selectedIndex is then set
                // back to choice so that the focus stays on that row.
                showMenu(OPTIONS_MENU, OPTIONS, optionItems());
                TextMenu.selectedIndex = choice;
            } else if (choice == 0) {
                paused = false;
            } else {
                // Releases the map's sprites before returning to the main menu.
                endMap();
                showMain();
            }
        }
    }

    /**
     * Setting phase 0 closes any build or tower menu, so resuming returns to the plain cursor. The
     * screen stays PLAYING, so the play tune keeps going.
     */
    private static void pause() {
        paused = true;
        phase = 0;
        showMenu(PLAYING, PAUSE, new String[] {GameUtils.getString(RESUME), GameUtils.getString(MAIN_MENU)});
    }

    private void playKey(int key, int action) {
        if (key == LEFT_SOFT_KEY) {
            pause();
        } else if (key == KEY_POUND) {
            // Toggles between 1 and 2: 3 - 1 = 2 and 3 - 2 = 1.
            gameSpeed = 3 - gameSpeed;
        } else if (key == RIGHT_SOFT_KEY) {
            // Cancels an open menu or a preview being placed.
            phase = 0;
        } else if (phase == 1) {
            int choice = menuChoice(action);
            if (choice < 0)
                return;
            phase = 0;
            if (selected == null) {
                remaining = 1;
                // The preview takes the current era, the model chosen from models and the cursor
                // square.
                preview = new MapObject((byte) type, (byte) models[choice], (byte) cursorX, (byte) cursorY);
                // A preview is never built, so it does not count as animating.
                activeCells--;
                phase = 2;
            } else if (choice == 0) {
                selected.upgrade();
                if (selected.state == 6)
                    shake = 2;
            } else {
                // Selling: the tower unregisters its cells and then starts its attack. updatePlay
                // clears its square once the tower is no longer visible.
                selected.unregisterCells();
                selected.startAttack();
            }
        } else if (action == FIRE && phase == 2) {
            // Checked again at FIRE time, because the gold or the square may have changed while
            // the preview was being moved.
            if (!canBuild())
                return;
            MapCell tower = new MapCell((byte) type, preview.level, (byte) cursorX, (byte) cursorY);
            // Placed at the bordered index, the same +1 offset that isFree reads.
            cells[cursorX + 1][cursorY + 1] = tower;
            tower.registerCells();
            gold -= MapCell.upgradeCosts[tower.tierIndex];
            phase = 0;
        } else if (action == FIRE) {
            openChoice();
        } else {
            // The cursor is clamped to the map. For example, at x 0 a LEFT gives max(0, -1) = 0.
            // An action that is not a direction adds 0 and leaves the cursor where it is.
            cursorX = Math.max(0, Math.min(mapWidth - 1, cursorX + (action == RIGHT ? 1 : action == LEFT ? -1 : 0)));
            cursorY = Math.max(0, Math.min(mapHeight - 1, cursorY + (action == DOWN ? 1 : action == UP ? -1 : 0)));
            if (phase == 2)
                preview.moveTo(cursorX, cursorY);
        }
    }

    /**
     * FIRE on a ready tower offers Upgrade and Sell; on a free square, the models of the era.
     */
    private static void openChoice() {
        selected = cells[cursorX + 1][cursorY + 1];
        String[] items;
        if (selected != null && selected.state == 4) {
            // The upgrade price is the cost of the next rank. When the rank has reached maxLevels
            // for the model, next is -1 and the row shows Max.
            int next = MapCell.maxLevels[selected.type][selected.level] > selected.rank
                ? MapCell.upgradeCosts[MapCell.levelIndex(selected.level, selected.rank + 1)] : -1;
            // The sell row shows half the tower's current tier cost, for example 75 >> 1 = 37.
            items = new String[] {GameUtils.getString(UPGRADE) + " " + (next < 0 ? GameUtils.getString(MAX) : String.valueOf(next)),
                GameUtils.getString(SELL) + " +" + (MapCell.upgradeCosts[selected.tierIndex] >> 1)};
        } else if (isFree(cursorX, cursorY)) {
            selected = null;
            models = new int[9];
            int count = 0;
            // Only models whose maxLevels entry for the current era is 0 or more are offered.
            // models packs them at the front, so a menu row maps straight to its model.
            for (int model = 0; model < 9; model++)
                if (MapCell.maxLevels[type][model] >= 0)
                    models[count++] = model;
            items = new String[count];
            for (int i = 0; i < count; i++)
                items[i] = GameUtils.getString(TOWER) + " " + (models[i] + 1) + "   " + MapCell.upgradeCosts[MapCell.levelIndex(models[i], 0)];
        } else {
            selected = null;
            return;
        }
        phase = 1;
        // The choice menu fills the lower half of the screen, 8 pixels in from each side and
        // ending above the bottom HUD bar.
        TextMenu.setMenu(items, 8, screenHeight / 2, screenWidth - 16, screenHeight / 2 - getHudHeight(), 0, font, 255, 255, 255, 1, false);
    }

    /**
     * The preview's model can be built under the cursor: the square is free and the gold suffices.
     */
    private static boolean canBuild() {
        // The price is that of the preview model's first level, the same figure shown in the build
        // menu.
        return isFree(cursorX, cursorY) && gold >= MapCell.upgradeCosts[MapCell.levelIndex(preview.level, 0)];
    }

    static boolean isFree(int x, int y) {
        // A square is free when it is not rock, not on the enemy route and holds no tower. blocked
        // and cells take the bordered index; cellIndex does not.
        return blocked[x + 1][y + 1] == 0 && cellIndex[x][y] == -1 && cells[x + 1][y + 1] == null;
    }

    /**
     * UP and DOWN move the selection round the list; FIRE returns the selected index, else -1.
     */
    private static int menuChoice(int action) {
        // The selection wraps around: with 3 rows, UP on row 0 gives (0 + 3 - 1) % 3 = 2. Any
        // action other than FIRE returns -1, and callers then stop.
        int count = TextMenu.items.length;
        if (action == UP)
            TextMenu.selectedIndex = (TextMenu.selectedIndex + count - 1) % count;
        else if (action == DOWN)
            TextMenu.selectedIndex = (TextMenu.selectedIndex + 1) % count;
        return action == FIRE ? TextMenu.selectedIndex : -1;
    }

    private static void showMenu(int newScreen, int titleId, String[] items) {
        screen = newScreen;
        title = GameUtils.getString(titleId);
        int top = getHudHeight();
        // The menu starts three HUD heights down and is screenHeight - 4 * top tall.
        TextMenu.setMenu(items, 0, top * 3, screenWidth, screenHeight - top * 4, 1, font, 255, 255, 255, 1, false);
        // Called on each menu change. playMusic starts a tune only when it differs from the one
        // playing.
        playMusic();
    }

    static void showMain() {
        showMenu(MAIN, TITLE, new String[] {GameUtils.getString(PLAY), GameUtils.getString(OPTIONS), GameUtils.getString(EXIT)});
    }

    private static String[] optionItems() {
        boolean[] on = {GameResources.soundOn, GameResources.vibrationOn, showHealthBars};
        String[] items = new String[on.length];
        for (int i = 0; i < on.length; i++)
            items[i] = GameUtils.getString(SOUND + i) + ": " + GameUtils.getString(on[i] ? ON : OFF);
        return items;
    }

    /**
     * The menu tune in the menus, the play tune in play; nothing while sound is off.
     */
    private static void playMusic() {
        // Sound 30 is the menu tune and 31 the play tune. Comparing with activeTrack keeps a tune
        // that is already playing from restarting.
        int id = screen == PLAYING ? 31 : 30;
        if (activeTrack != id)
            GameUtils.playMusic(id, true);
    }

    public static void playEvent(int event, int loops) {
        if (!GameResources.soundOn)
            return;
        try {
            if (secondaryPlayer != null)
                secondaryPlayer.close();
            // Event n plays sound 29 + n, so event 4 plays sound 33, result.snd. The bytes are
            // played as MIDI.
            secondaryPlayer = Manager.createPlayer(new ByteArrayInputStream(GameResources.soundData[29 + event]), "audio/midi");
            secondaryPlayer.setLoopCount(loops);
            secondaryPlayer.start();
        } catch (Exception e) {
            // A failed sound only records its message; play goes on.
            errorMessage = e.getMessage();
        }
    }

    private static void readMaps() {
        try {
            InputStream in = Game.class.getResourceAsStream("/maps.txt");
            Vector map = new Vector();
            StringBuffer line = new StringBuffer();
            // Reads one byte at a time, and each byte becomes one char. The loop ends only after
            // handling c == -1, so the last line is still kept. trim also strips a trailing '\r'.
            for (int c = 0; c != -1; ) {
                c = in.read();
                if (c != '\n' && c != -1) {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString().trim();
                line.setLength(0);
                if (text.length() > 0)
                    map.addElement(text);
                // A blank line or the end of the file closes a map.
                if ((text.length() == 0 || c == -1) && map.size() > 0) {
                    maps.addElement(map);
                    map = new Vector();
                }
            }
            in.close();
        } catch (Exception e) {
            // On a read failure, the maps read so far are kept and the message is recorded.
            errorMessage = e.getMessage();
        }
    }

    /**
     * Splits on spaces and drops empty pieces, so "a  b" gives {"a", "b"}. Reaching the end of the
     * string counts as a final separator.
     */
    static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (i > start)
                    parts.addElement(line.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Map lines: "name gold lives rewardScale"; the grid ('#' rock, '.' ground, 'S' spawn, 'B'
     * base); then per wave "era kind count msBetween healthScale boosted".
     */
    static void startMap(int index) {
        Vector lines = (Vector) maps.elementAt(index);
        String[] header = split((String) lines.elementAt(0));
        gold = Integer.parseInt(header[1]);
        lives = Integer.parseInt(header[2]);
        rewardScale = Float.parseFloat(header[3]);
        mapHeight = 0;
        // Counts grid rows while a line starts with '#', '.', 'S' or 'B'. The first line starting
        // with anything else, such as a wave line starting with its era number, ends the grid.
        while (1 + mapHeight < lines.size() && "#.SB".indexOf(((String) lines.elementAt(1 + mapHeight)).charAt(0)) >= 0)
            mapHeight++;
        // The width is taken from the first grid row.
        mapWidth = ((String) lines.elementAt(1)).length();
        // Every line after the grid is a wave, and each must have at least six numeric fields.
        waves = new float[lines.size() - 1 - mapHeight][6];
        for (int i = 0; i < waves.length; i++) {
            String[] fields = split((String) lines.elementAt(1 + mapHeight + i));
            for (int j = 0; j < 6; j++)
                waves[i][j] = Float.parseFloat(fields[j]);
        }
        cells = new MapCell[mapWidth + 2][mapHeight + 2];
        blocked = new byte[mapWidth + 2][mapHeight + 2];
        int spawnX = 0, spawnY = 0, baseX = 0, baseY = 0;
        for (int x = 0; x < mapWidth + 2; x++) {
            for (int y = 0; y < mapHeight + 2; y++) {
                // Border squares read as rock. For inner squares, lines index y is grid row y - 1,
                // because index 0 is the header, so no extra offset is needed.
                char c = x == 0 || y == 0 || x > mapWidth || y > mapHeight ? '#' : ((String) lines.elementAt(y)).charAt(x - 1);
                blocked[x][y] = (byte) (c == '#' ? 1 : 0);
                // If the grid has several S or B squares, the last one in the scan wins: x outer,
                // then y. If there is none, the square stays at (0, 0).
                if (c == 'S') {
                    spawnX = x - 1;
                    spawnY = y - 1;
                } else if (c == 'B') {
                    baseX = x - 1;
                    baseY = y - 1;
                }
            }
        }
        findRoute(spawnX, spawnY, baseX, baseY);
        enemies.removeAllElements();
        missiles.removeAllElements();
        particles.removeAllElements();
        score = 0;
        // The era starts at the first wave's era.
        type = (int) waves[0][0];
        waveIndex = spawned = 0;
        // The first enemy arrives after a pause of WAVE_PAUSE.
        spawnTimer = WAVE_PAUSE;
        phase = activeCells = shake = 0;
        // Starts above 20 so that the lives text does not flash when the map begins.
        idleTicks = 100;
        gameSpeed = 1;
        paused = ending = baseDestroyed = boostEnabled = false;
        healthScale = 1.0F;
        scoreIndex = index;
        scoreMode = -1;
        cursorX = spawnX;
        cursorY = spawnY;
        // The loading screen shows while the twenty map sprites load, and tickLimit is set to
        // their count.
        repaintPending = true;
        tickCount = 0;
        tickLimit = 35 + GameResources.spriteRects.length - FIRST_GAME_SPRITE;
        for (int id = FIRST_GAME_SPRITE; id < 35 + GameResources.spriteRects.length; id++)
            GameUtils.loadSprite(id);
        repaintPending = false;
        // Switched only after the loading, so paint never draws play without its sprites.
        screen = PLAYING;
        playMusic();
    }

    /**
     * A* over PathNode with four neighbours, lowest totalCost first; the route squares become the
     * waypoints, cellIndex and cellLists.
     */
    static void findRoute(int spawnX, int spawnY, int baseX, int baseY) {
        // Indexed by map square. Throughout this method, tileX - 1 and tileY - 1 give a node's map
        // square.
        PathNode[][] nodes = new PathNode[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                nodes[x][y] = new PathNode(x, y);
                nodes[x][y].reset();
            }
        }
        openList.removeAllElements();
        PathNode goal = nodes[baseX][baseY];
        nodes[spawnX][spawnY].openNode();
        while (openList.size() > 0) {
            PathNode best = (PathNode) openList.elementAt(0);
            // A linear scan for the lowest totalCost. On a tie, the earliest node in the list
            // wins.
            for (int i = 1; i < openList.size(); i++) {
                PathNode node = (PathNode) openList.elementAt(i);
                if (node.totalCost < best.totalCost)
                    best = node;
            }
            // The search stops as soon as the goal is the best open node. Otherwise that node is
            // closed and its neighbours are offered to updateParent.
            if (best == goal)
                break;
            best.closeNode();
            for (int d = 0; d < 4; d++) {
                // d = 0, 1, 2 and 3 step right, left, down and up.
                int x = best.tileX - 1 + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int y = best.tileY - 1 + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // Neighbours off the map are skipped here.
                if (inBounds(x, y))
                    nodes[x][y].updateParent(best, goal);
            }
        }
        waypointCount = 0;
        // Counts the route by following parent links back from the goal.
        for (PathNode node = goal; node != null; node = node.parent)
            waypointCount++;
        waypoints = new int[waypointCount][3];
        cellIndex = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++)
            for (int y = 0; y < mapHeight; y++)
                cellIndex[x][y] = -1;
        cellLists = new Vector[waypointCount];
        // Filled from the end, so the goal lands last and the start of the chain at index 0.
        int i = waypointCount;
        for (PathNode node = goal; node != null; node = node.parent) {
            i--;
            // Pixel centre of the square: square 3 gives 3 * 32 + 16 = 112.
            waypoints[i][0] = (node.tileX - 1) * 32 + 16;
            waypoints[i][1] = (node.tileY - 1) * 32 + 16;
            cellIndex[node.tileX - 1][node.tileY - 1] = (byte) i;
            cellLists[i] = new Vector();
        }
        // On a horizontal step the lane offset shifts y (axis 1), on a vertical one x (axis 0).
        for (i = 0; i < waypointCount; i++) {
            // Waypoint 0 takes its axis from the step between waypoints 0 and 1. Every other
            // waypoint uses the step that arrives at it.
            int j = Math.max(1, i);
            waypoints[i][2] = waypoints[j][0] != waypoints[j - 1][0] ? 1 : 0;
        }
    }

    /**
     * Uses map coordinates, without the border.
     */
    public static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    /**
     * Each update spawns, moves enemies, updates towers and fires, moves missiles and particles,
     * drops finished objects, and then checks for the end of the map.
     */
    static void updatePlay(int dt) {
        idleTicks++;
        auraIndex = (auraIndex + 1) % auraSprites.length;
        // The countdown runs during a wave, or between waves only while no enemy is left, so the 4
        // s pause begins when the field is clear.
        if (!ending && waveIndex < waves.length && (spawned > 0 || enemies.isEmpty())) {
            spawnTimer -= dt;
            if (spawnTimer <= 0) {
                float[] wave = waves[waveIndex];
                // The wave's settings and its era are applied at its first enemy. The era only
                // ever rises, and every tower switches to it.
                if (spawned == 0) {
                    healthScale = wave[4];
                    boostEnabled = wave[5] != 0;
                    if (wave[0] > type) {
                        type = (int) wave[0];
                        for (int y = 1; y <= mapHeight; y++)
                            for (int x = 1; x <= mapWidth; x++)
                                if (cells[x][y] != null)
                                    cells[x][y].setKind((byte) type);
                    }
                }
                enemies.addElement(new Enemy((byte) type, (byte) wave[1]));
                // With count 10 and msBetween 800, ten enemies arrive 800 ms apart, and then
                // WAVE_PAUSE begins.
                spawnTimer = (int) wave[3];
                if (++spawned == (int) wave[2]) {
                    waveIndex++;
                    spawned = 0;
                    spawnTimer = WAVE_PAUSE;
                }
            }
        }
        for (int i = 0; i < enemies.size(); i++)
            ((Enemy) enemies.elementAt(i)).move(dt);
        for (int y = 1; y <= mapHeight; y++) {
            for (int x = 1; x <= mapWidth; x++) {
                MapCell tower = cells[x][y];
                if (tower == null)
                    continue;
                // A true result means the tower fired, and a Missile aimed at its target is added.
                if (tower.update(dt))
                    missiles.addElement(new Missile(tower, tower.target));
                // A sold tower frees its square once it is hidden.
                if (!tower.visible)
                    cells[x][y] = null;
            }
        }
        for (int i = 0; i < missiles.size(); i++)
            ((Missile) missiles.elementAt(i)).update(dt);
        for (int i = 0; i < particles.size(); i++)
            ((Particle) particles.elementAt(i)).update(dt);
        // Removal runs backwards so that removing an element does not shift a later one past the
        // index.
        for (int i = enemies.size() - 1; i >= 0; i--)
            if (!((Enemy) enemies.elementAt(i)).visible)
                enemies.removeElementAt(i);
        for (int i = missiles.size() - 1; i >= 0; i--)
            if (!((Missile) missiles.elementAt(i)).visible)
                missiles.removeElementAt(i);
        for (int i = particles.size() - 1; i >= 0; i--)
            if (!((Particle) particles.elementAt(i)).alive)
                particles.removeElementAt(i);
        // && binds tighter than ||: the map ends on a destroyed base, or once every wave has
        // spawned and no enemy is left.
        if (!ending && (baseDestroyed || waveIndex == waves.length && enemies.isEmpty())) {
            ending = true;
            phase = 0;
        }
        // The result waits until activeCells reaches 0, then plays event 4 once.
        if (ending && activeCells == 0) {
            endMap();
            screen = RESULT;
            playMusic();
            playEvent(4, 1);
        }
    }

    static void endMap() {
        // Ids 35 and 36 are not released; they stay loaded from run.
        for (int id = FIRST_GAME_SPRITE; id < 35 + GameResources.spriteRects.length; id++)
            GameUtils.releaseSprite(id);
    }

    /**
     * Hue 0-359, saturation and value 0-100, to RGB.
     */
    public static int colorOf(int hue, int saturation, int value) {
        // Works in integers on a 0 to 255 scale. For hue 120 at 100 and 100: v = 255, s = 255 and
        // f = 0, giving p = 0, q = 255 and t = 0. Sector 2 then returns 0x00FF00.
        int v = value * 255 / 100;
        int s = saturation * 255 / 100;
        int f = hue % 60 * 255 / 60;
        int p = v * (255 - s) / 255;
        int q = v * (255 - s * f / 255) / 255;
        int t = v * (255 - s * (255 - f) / 255) / 255;
        // % 6 makes hue 360 wrap to sector 0.
        switch (hue / 60 % 6) {
            case 0: return v << 16 | t << 8 | p;
            case 1: return q << 16 | v << 8 | p;
            case 2: return p << 16 | v << 8 | t;
            case 3: return p << 16 | q << 8 | v;
            case 4: return t << 16 | p << 8 | v;
            default: return v << 16 | p << 8 | q;
        }
    }

    /**
     * rgb scaled by level / 255.
     */
    public static int colorOf(int rgb, int level) {
        // Blends from black. For example, 0xFF0000 at level 128 gives 255 * 128 / 255 = 128, that
        // is 0x800000.
        return blendColor(level, 255, 0, rgb);
    }

    /**
     * Blends blue, green and red separately, step / steps of the way from one colour to the other.
     * Alpha is dropped. From 0 to 0x0000FF at step 1 of 2 gives 127.
     */
    public static int blendColor(int step, int steps, int from, int to) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            // Shifting binds more loosely than +, so the whole blended channel is shifted into
            // place.
            color |= a + (b - a) * step / steps << shift;
        }
        return color;
    }

    /**
     * Places the sprite by the lcdui anchor bits, then draws it from its top-left corner.
     */
    public static void drawFrame(Graphics g, int id, int x, int y, int anchor) {
        // Anchor 0 leaves x and y as the top-left corner.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= GameUtils.getSpriteWidth(id) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= GameUtils.getSpriteWidth(id);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= GameUtils.getSpriteHeight(id) >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= GameUtils.getSpriteHeight(id);
        GameUtils.drawSprite(g, id, x, y);
    }

    public void paint(Graphics g) {
        // top is the height of the HUD bars, which also spaces the menu and result text.
        int top = getHudHeight();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (repaintPending) {
            GameUtils.drawCenteredString(g, GameUtils.getString(LOADING), halfWidth, halfHeight, 255, 255, 255, 1);
            g.setColor(0xFFFFFF);
            // Math.max keeps a tickLimit of 0 from dividing by zero.
            g.fillRect(repaintX, repaintY, repaintWidth * tickCount / Math.max(1, tickLimit), 3);
            return;
        }
        String left = null, right = null;
        if (screen == PLAYING && !paused) {
            paintPlay(g, top);
            left = GameUtils.getString(PAUSE);
            right = phase > 0 ? GameUtils.getString(BACK) : null;
            // During a wave the number counts that wave; between waves it shows the last finished
            // wave, and never less than 1. With waveIndex 2 and spawned 3 it shows 3; with spawned
            // 0 it shows 2.
            GameUtils.drawCenteredString(g, GameUtils.getString(WAVE) + " " + Math.max(1, waveIndex + (spawned > 0 ? 1 : 0)) + "/" + waves.length, halfWidth, screenHeight - top + 3, 255, 255, 255, 1);
            if (phase == 1) {
                // The build or tower menu is drawn on a dark panel over the map.
                g.setColor(0x202040);
                g.fillRect(TextMenu.viewX, TextMenu.viewY, TextMenu.viewWidth, TextMenu.viewHeight);
                TextMenu.paint(g);
            }
        } else if (screen == RESULT) {
            GameUtils.drawCenteredString(g, GameUtils.getString(baseDestroyed ? DEFEAT : VICTORY), halfWidth, top * 3, 255, 210, 0, 1);
            GameUtils.drawCenteredString(g, GameUtils.getString(SCORE) + " " + score, halfWidth, top * 5, 255, 255, 255, 1);
            GameUtils.drawCenteredString(g, GameUtils.getString(PRESS_A_KEY), halfWidth, top * 7, 160, 160, 160, 1);
        } else {
            // The Back label appears only where handleKey accepts the right soft key to go back.
            right = screen == MAPS || screen == OPTIONS_MENU ? GameUtils.getString(BACK) : null;
            GameUtils.drawCenteredString(g, title, halfWidth, top + 4, 255, 210, 0, 1);
            TextMenu.paint(g);
        }
        if (left != null)
            GameUtils.drawOutlinedString(g, left, 2, screenHeight - top + 3, 255, 255, 255, 1);
        if (right != null)
            GameUtils.drawOutlinedString(g, right, screenWidth - 2 - GameUtils.getStringWidth(font, right), screenHeight - top + 3, 255, 255, 255, 1);
    }

    private static void paintPlay(Graphics g, int top) {
        // Centres the cursor's square but keeps the view inside the map. With 10 columns (320 px),
        // a 240 px screen and the cursor at column 9: 9 * 32 + 16 - 120 = 184, clamped to 80.
        viewX = Math.max(0, Math.min(mapWidth * 32 - screenWidth, cursorX * 32 + 16 - halfWidth));
        // Can go to -top and top past the bottom, so that the map's edge rows are not hidden under
        // the HUD bars.
        viewY = Math.max(-top, Math.min(mapHeight * 32 + top - screenHeight, cursorY * 32 + 16 - halfHeight));
        int vx = viewX, vy = viewY;
        if (shake > 0) {
            vx += random.nextInt(2 * shake + 1) - shake;
            vy += random.nextInt(2 * shake + 1) - shake;
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                // Rock is grey, the last route square blue, the first purple, the rest of the
                // route sand and free ground green.
                g.setColor(blocked[x + 1][y + 1] != 0 ? 0x505050 : cellIndex[x][y] == waypointCount - 1 ? 0x3050C0
                    : cellIndex[x][y] == 0 ? 0x803080 : cellIndex[x][y] >= 0 ? 0xC0A060 : 0x408030);
                // Filling 31 of the 32 pixels leaves a one-pixel grid line.
                g.fillRect(x * 32 - vx, y * 32 - vy, 31, 31);
            }
        }
        // Towers, then enemies, then missiles are drawn, so later ones appear on top. Objects
        // outside the screen are skipped.
        for (int y = 1; y <= mapHeight; y++)
            for (int x = 1; x <= mapWidth; x++)
                if (cells[x][y] != null && cells[x][y].intersects(vx, vy, screenWidth, screenHeight))
                    cells[x][y].paint(g, vx, vy);
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.intersects(vx, vy, screenWidth, screenHeight))
                enemy.paint(g, vx, vy);
        }
        for (int i = 0; i < missiles.size(); i++) {
            Missile missile = (Missile) missiles.elementAt(i);
            if (missile.intersects(vx, vy, screenWidth, screenHeight))
                missile.paint(g, vx, vy);
        }
        if (phase == 2) {
            // While a preview is being placed, the cursor is green where canBuild allows building
            // and red elsewhere.
            g.setColor(canBuild() ? 0x00FF00 : 0xFF0000);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawRect(cursorX * 32 - vx, cursorY * 32 - vy, 31, 31);
        if (phase == 2 && preview.intersects(vx, vy, screenWidth, screenHeight)) {
            preview.paint(g, vx, vy);
            preview.drawRing(g, vx, vy, 0, 0xFFFFFF, 1.0F);
        } else if (phase == 1 && selected != null) {
            selected.drawBar(g, vx, vy, 0, 1.0F, true);
            selected.drawRing(g, vx, vy, 0, 0xFFFFFF, 1.0F);
        }
        g.setColor(0);
        // The bars are painted over the map after it is drawn, covering anything beneath them.
        g.fillRect(0, 0, screenWidth, top);
        g.fillRect(0, screenHeight - top, screenWidth, top);
        drawFrame(g, scoreIconId, 2, 5, 0);
        GameUtils.drawOutlinedString(g, String.valueOf(score), 17, 3, 255, 255, 255, 1);
        // Flashes red for the first 20 ticks: on during ticks 0 and 1, off during 2 and 3, and so
        // on.
        boolean flash = idleTicks < 20 && (idleTicks & 2) == 0;
        GameUtils.drawOutlinedString(g, GameUtils.getString(LIVES) + " " + lives, halfWidth - 40, 3, 255, flash ? 0 : 255, flash ? 0 : 255, 1);
        drawFrame(g, goldIconId, hudX - 70, 2, 0);
        GameUtils.drawOutlinedString(g, String.valueOf(gold), hudX - 54, 3, 255, 230, 0, 1);
        // Drawn after the HUD bars, with no view offset.
        for (int i = 0; i < particles.size(); i++)
            ((Particle) particles.elementAt(i)).draw(g, 0, 0);
    }
}
