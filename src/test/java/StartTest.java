/*
 * Starts the game in the emulator and checks the state left after startup. It checks the main
 * menu's items and its wrap-around selection, and that Exit stops the music and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsInTheEmulatorAndReachesTheMainMenu() throws Exception {
        Phone.start();
        // Phone.start stopped the loop, so no repaint is pending and the tick count has reached
        // its limit.
        assertFalse(GameCanvas.repaintPending);
        assertEquals(GameCanvas.tickLimit, GameCanvas.tickCount);
        assertNotNull(GameResources.soundData[34]);
        assertNotNull(GameResources.images[0]);
        Game.showMain();
        assertEquals(Game.MAIN, Game.screen);
        assertEquals("Play", TextMenu.items[0]);
        assertEquals("Options", TextMenu.items[1]);
        assertEquals("Exit", TextMenu.items[2]);
        Phone.press(Canvas.DOWN);
        assertEquals(1, TextMenu.selectedIndex);
        // Two UPs from index 1 go to 0 and then wrap to the last item, 2.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(2, TextMenu.selectedIndex);
        assertTrue(TextMenu.showArrows);
        // Exit stops the music and ends the MIDlet.
        Phone.press(Canvas.FIRE);
        assertTrue(TowerWars.exiting);
        assertNull(GameCanvas.player);
    }
}
