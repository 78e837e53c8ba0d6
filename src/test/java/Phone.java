/*
 * Test helper: starts TowerWars once in MicroEmulator without a window, waits for its main menu,
 * then stops the game loop so that each test drives Game's own code itself, tick by tick.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

public final class Phone {

    static Game game;

    static synchronized Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "TowerWars"});
            long end = System.currentTimeMillis() + 30000;
            while (Game.title == null && System.currentTimeMillis() < end)
                Thread.sleep(20);
            Thread loop = GameCanvas.instance.gameThread;
            GameCanvas.instance.stopThread();
            loop.join();
            game = (Game) GameCanvas.instance;
        }
        return game;
    }

    static void press(int gameAction) {
        game.handleKey(game.getKeyCode(gameAction));
    }

    /**
     * From the main menu, through the map list, into map index.
     */
    static void playMap(int index) {
        Game.showMain();
        press(Canvas.FIRE);
        for (int i = 0; i < index; i++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    static void moveTo(int x, int y) {
        while (Game.cursorX != x)
            press(Game.cursorX < x ? Canvas.RIGHT : Canvas.LEFT);
        while (Game.cursorY != y)
            press(Game.cursorY < y ? Canvas.DOWN : Canvas.UP);
    }

    /**
     * FIRE on the square, the model in the given row of the build choice, FIRE to build there.
     */
    static void build(int x, int y, int modelRow) {
        moveTo(x, y);
        press(Canvas.FIRE);
        for (int i = 0; i < modelRow; i++)
            press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
    }

    /**
     * Runs the map for ms milliseconds in 50 ms ticks, as the game loop does.
     */
    static void run(int ms) {
        for (int t = 0; t < ms; t += 50)
            game.update(50);
    }
}
