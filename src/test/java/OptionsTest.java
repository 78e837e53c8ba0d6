/*
 * Drives the options menu, sound, health bars, pause and game speed through the Phone helper,
 * ticking the game in 50 ms steps instead of running its own loop. Every test shares one Game and
 * its static fields, started once in the class setup. So each test first resets its position with
 * showMain or playMap. Any flag a test flips, such as soundOn, the health bars or the speed, is
 * set back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start is synchronized and starts the emulator only on its first call, so every
        // test class reuses the same running game.
        Phone.start();
    }

    @Test
    public void eachOptionShowsOnOrOffAndFlipsItsSetting() {
        Game.showMain();
        // From the main menu, DOWN moves to Options and FIRE opens it; the options list starts
        // with its first item selected.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals("Sound: On", TextMenu.items[0]);
        assertNotNull(GameCanvas.player);
        // Turning sound off stops the music, so the player becomes null.
        Phone.press(Canvas.FIRE);
        assertFalse(GameResources.soundOn);
        assertEquals("Sound: Off", TextMenu.items[0]);
        assertNull(GameCanvas.player);
        Phone.press(Canvas.FIRE);
        assertTrue(GameResources.soundOn);
        assertNotNull(GameCanvas.player);
        // Turning sound back on restarts the menu music, track 30, rather than leaving it silent.
        assertEquals(30, GameCanvas.activeTrack);
        // Each option is flipped twice, so the test leaves every setting as it found it for the
        // later tests.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertFalse(GameResources.vibrationOn);
        assertEquals("Vibration: Off", TextMenu.items[1]);
        Phone.press(Canvas.FIRE);
        assertTrue(GameResources.vibrationOn);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertFalse(Game.showHealthBars);
        assertEquals("Health bars: Off", TextMenu.items[2]);
        Phone.press(Canvas.FIRE);
        assertTrue(Game.showHealthBars);
        // Key code -7 leaves the options screen for the main menu.
        Phone.game.handleKey(-7);
        assertEquals(Game.MAIN, Game.screen);
    }

    @Test
    public void aTuneWhoseSoundWasNeverLoadedLeavesTheGameSilent() {
        // Playing tune 0 with no loaded sound data creates no player rather than failing.
        GameUtils.playMusic(0, true);
        assertNull(GameCanvas.player);
    }

    @Test
    public void eventSoundsPlayOnTheSecondaryPlayerOnlyWhileSoundIsOn() {
        Phone.playMap(0);
        Phone.build(1, 1, 0);
        // Clearing the secondary player means a non-null value afterwards can only come from the
        // build made during the 850 ms run.
        Game.secondaryPlayer = null;
        Phone.run(850);
        assertNotNull(Game.secondaryPlayer);
        GameResources.soundOn = false;
        Game.secondaryPlayer = null;
        Phone.build(2, 1, 0);
        Phone.run(850);
        assertNull(Game.secondaryPlayer);
        // Sound is restored because later tests share this static flag.
        GameResources.soundOn = true;
    }

    @Test
    public void healthBarsAreDrawnOnlyWhileTheOptionIsOn() {
        Phone.playMap(0);
        // After 4000 ms an enemy has spawned; it is then moved to a known spot so the bar lands at
        // a fixed pixel.
        Phone.run(4000);
        Enemy enemy = (Enemy) Game.enemies.elementAt(0);
        enemy.x = 100;
        enemy.y = 100;
        int[] pixel = new int[1];
        for (int on = 0; on < 2; on++) {
            Game.showHealthBars = on == 1;
            // A new mutable image is filled with white, so with bars off the checked pixel stays
            // 0xFFFFFF.
            Image image = Image.createImage(200, 200);
            enemy.paint(image.getGraphics(), 0, 0);
            // The bar's black frame sits 4 pixels above the sprite.
            image.getRGB(pixel, 0, 1, 90, 100 - GameUtils.getSpriteHeight(Game.enemySprites[0][0]) - 4, 1, 1);
            // The mask drops the alpha byte so only the RGB value is compared.
            assertEquals(on == 1 ? 0 : 0xFFFFFF, pixel[0] & 0xFFFFFF);
        }
    }

    @Test
    public void thePauseKeyAndHidingPauseTheMapUntilResumed() {
        Phone.playMap(0);
        // Track 31 plays while a map is running, in place of the menu's track 30.
        assertEquals(31, GameCanvas.activeTrack);
        Phone.run(4000);
        Enemy enemy = (Enemy) Game.enemies.elementAt(0);
        // Key code -6 pauses the map; the enemy's x then stays exactly the same over 1000 ms of
        // ticks.
        Phone.game.handleKey(-6);
        assertTrue(GameCanvas.paused);
        assertEquals("Resume", TextMenu.items[0]);
        float x = enemy.x;
        Phone.run(1000);
        assertEquals(x, enemy.x, 0.0F);
        Phone.press(Canvas.FIRE);
        assertFalse(GameCanvas.paused);
        Phone.run(1000);
        assertTrue(enemy.x != x);
        // Hiding the canvas stops the music and leaves the map paused on the next tick.
        Phone.game.hideNotify();
        assertNull(GameCanvas.player);
        Phone.run(50);
        assertTrue(GameCanvas.paused);
        // resumeGame restarts the map music but does not unpause; the pause menu is still shown.
        Game.resumeGame();
        Phone.run(50);
        assertTrue(GameCanvas.paused);
        assertNotNull(GameCanvas.player);
        assertEquals(31, GameCanvas.activeTrack);
        // Main menu leaves the map.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(Game.MAIN, Game.screen);
        assertEquals(30, GameCanvas.activeTrack);
    }

    @Test
    public void poundDoublesTheGameSpeedAndDropsTheHudParticles() {
        Phone.playMap(0);
        Phone.run(4000);
        Enemy enemy = (Enemy) Game.enemies.elementAt(0);
        // The enemy is put back at x 0 before each 1000 ms run, so its x afterwards is the
        // distance covered at that speed.
        enemy.x = 0;
        Phone.run(1000);
        float slow = enemy.x;
        Phone.game.handleKey(Canvas.KEY_POUND);
        assertEquals(2, Game.gameSpeed);
        enemy.x = 0;
        Phone.run(1000);
        // At speed 2 the same time covers twice the distance, within one pixel.
        assertEquals(2 * slow, enemy.x, 1.0F);
        Phone.build(1, 1, 0);
        Phone.run(1000);
        // These presses are the same ones that sell a tower in TowerTest; at double speed the sale
        // leaves no particles in the list.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(0, Game.particles.size());
        // Pound again returns the speed to 1, so later tests run at normal speed.
        Phone.game.handleKey(Canvas.KEY_POUND);
        assertEquals(1, Game.gameSpeed);
    }
}
