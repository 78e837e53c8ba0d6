/*
 * Checks tower building through the Phone helper: the gold for building, upgrading and selling,
 * and the preview's shadow colour. It also checks that builds are refused without enough gold or
 * on rock or the route. Each test reopens map 0 with playMap, because the game's static state is
 * shared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TowerTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void buildUpgradeAndSellChangeTheGoldByTheirPrices() {
        Phone.playMap(0);
        // Map 0 starts with 40 gold; the first model costs 5, leaving 35 after the build.
        assertEquals(40, Game.gold);
        Phone.moveTo(1, 1);
        Phone.press(Canvas.FIRE);
        assertEquals("Tower 1   5", TextMenu.items[0]);
        Phone.press(Canvas.FIRE);
        // Phase 2 is placing, and the next FIRE builds on the cursor's square.
        assertEquals(2, Game.phase);
        Phone.press(Canvas.FIRE);
        // Square (1,1) is stored at cells[2][2] because of the one-cell offset.
        MapCell tower = Game.cells[2][2];
        assertNotNull(tower);
        assertEquals(35, Game.gold);
        Phone.run(850);
        assertEquals(4, tower.state);
        // Two upgrades at 10 and 20 gold; the view shakes until each has played.
        for (int rank = 1; rank <= 2; rank++) {
            // FIRE opens the tower's menu and FIRE again upgrades; 35 - 10 - 20 leaves 5 gold.
            Phone.press(Canvas.FIRE);
            Phone.press(Canvas.FIRE);
            assertEquals(2, Game.shake);
            assertEquals(rank, tower.rank);
            Phone.run(850);
            assertEquals(0, Game.shake);
        }
        assertEquals(5, Game.gold);
        // Rank 2 is the highest of model 0 in era 1.
        Phone.press(Canvas.FIRE);
        assertEquals("Upgrade Max", TextMenu.items[0]);
        Phone.press(Canvas.FIRE);
        assertEquals(2, tower.rank);
        assertEquals(5, Game.gold);
        // FIRE, DOWN, FIRE sells the tower for 10 gold, giving 15; the cell is removed only after
        // 650 ms of ticks.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(15, Game.gold);
        assertNotNull(Game.cells[2][2]);
        Phone.run(650);
        assertNull(Game.cells[2][2]);
        assertEquals(0, Game.cellLists[0].size());
    }

    @Test
    public void thePreviewShadowIsTheShadowSpriteLightenedHalfwayToWhite() {
        Phone.playMap(0);
        Phone.moveTo(1, 1);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Sprite ids are offset by 35 into spriteRects; each rect holds the image index and then
        // the x and y of the sprite's top-left pixel.
        int[] rect = GameResources.spriteRects[Game.shadowSprite - 35];
        int[] sprite = new int[1];
        int[] shown = new int[1];
        GameResources.images[rect[0]].getRGB(sprite, 0, 1, rect[1], rect[2], 1, 1);
        Game.preview.shadowImage.getRGB(shown, 0, 1, 0, 0, 1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            int c = sprite[0] >> shift & 0xFF;
            // Each colour channel moves halfway to 255 with integer division; for example, 100
            // becomes 100 + 155/2 = 177.
            assertEquals(c + (255 - c) / 2, shown[0] >> shift & 0xFF);
        }
    }

    @Test
    public void aBuildWithoutTheGoldOrOnATakenSquareIsRefused() {
        Phone.playMap(0);
        Phone.moveTo(1, 1);
        Phone.press(Canvas.FIRE);
        // DOWN selects the second model, which 14 gold cannot pay for, so nothing is built and no
        // gold is taken.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Game.gold = 14;
        Phone.press(Canvas.FIRE);
        assertNull(Game.cells[2][2]);
        assertEquals(14, Game.gold);
        // Rock and the route are not free either.
        Game.gold = 100;
        Phone.moveTo(0, 1);
        Phone.press(Canvas.FIRE);
        Phone.moveTo(0, 0);
        Phone.press(Canvas.FIRE);
        // FIRE on rock at (0,1) or on the route at (0,0) spends nothing and stays in placing.
        assertEquals(100, Game.gold);
        assertEquals(2, Game.phase);
        // The right soft key cancels the placing, and FIRE on the route opens nothing.
        Phone.game.handleKey(-7);
        assertEquals(0, Game.phase);
        Phone.press(Canvas.FIRE);
        assertEquals(0, Game.phase);
    }
}
