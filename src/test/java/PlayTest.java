/*
 * Plays whole maps through the Phone helper and checks the rules of a running game. It covers kill
 * rewards and losing to leaks, and the route laid from spawn to base. It also checks towers rising
 * with the era, and splash damage. Waits are loops of 50 ms ticks with an upper time bound, so a
 * broken rule fails the assertion instead of hanging the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aKillPaysGoldAndScoreAndLeaksLoseTheMap() {
        Phone.playMap(0);
        assertEquals(Game.PLAYING, Game.screen);
        // Places model 0 towers on squares 1 to 4 of row 1.
        for (int x = 1; x <= 4; x++)
            Phone.build(x, 1, 0);
        int gold = Game.gold;
        // Ticks until the first kill scores, giving up after 60 s of game time.
        for (int t = 0; Game.score == 0 && t < 60000; t += 50)
            Phone.run(50);
        assertTrue(Game.gold > gold);
        // Each kill pays Enemy.rewards x rewardScale 1.0, and scoreTable[0] is 1.0.
        assertEquals(Game.gold - gold, Game.score);
        // Only 5 lives are left, so leaking enemies end the map well within the 120 s bound.
        Game.lives = 5;
        for (int t = 0; Game.screen == Game.PLAYING && t < 120000; t += 50)
            Phone.run(50);
        assertEquals(Game.RESULT, Game.screen);
        assertTrue(Game.baseDestroyed);
        assertEquals(0, Game.lives);
        // The game sprites are released when the map ends.
        assertNull(GameResources.images[1]);
        Phone.press(Canvas.FIRE);
        assertEquals(Game.MAIN, Game.screen);
    }

    @Test
    public void theRouteGoesAroundRockFromSpawnToBase() {
        Phone.playMap(1);
        // The shortest way through the canyon's four columns.
        assertEquals(46, Game.waypointCount);
        // The first waypoint is the centre of cell (0,0): 0*32+16 = 16; the last is cell (9,0):
        // 9*32+16 = 304.
        assertEquals(16, Game.waypoints[0][0]);
        assertEquals(16, Game.waypoints[0][1]);
        assertEquals(9 * 32 + 16, Game.waypoints[45][0]);
        assertEquals(16, Game.waypoints[45][1]);
        for (int i = 1; i < Game.waypointCount; i++) {
            int dx = Math.abs(Game.waypoints[i][0] - Game.waypoints[i - 1][0]);
            int dy = Math.abs(Game.waypoints[i][1] - Game.waypoints[i - 1][1]);
            // Consecutive waypoints are exactly one 32-pixel cell apart along a single axis.
            assertEquals(32, dx + dy);
            // A horizontal step shifts the lane in y (axis 1), a vertical one in x.
            assertEquals(dx != 0 ? 1 : 0, Game.waypoints[i][2]);
            int x = Game.waypoints[i][0] / 32, y = Game.waypoints[i][1] / 32;
            // blocked has a one-cell border, so cell (x,y) is blocked[x+1][y+1]; for example, a
            // waypoint at pixel (48,16) is cell (1,0), checked at blocked[2][1].
            assertEquals(0, Game.blocked[x + 1][y + 1]);
            assertEquals(i, Game.cellIndex[x][y]);
        }
    }

    @Test
    public void aHigherEraRaisesEveryTowerAndOpensModels() {
        Phone.playMap(1);
        assertEquals(0, Game.type);
        // Square (1,2) is stored at cells[2][3], using the same one-cell offset as blocked.
        Phone.build(1, 2, 0);
        MapCell tower = Game.cells[2][3];
        // Plenty of lives keep the map from being lost during the wait of up to 300 s for the era
        // to rise.
        Game.lives = 1000;
        for (int t = 0; Game.type == 0 && t < 300000; t += 50)
            Phone.run(50);
        assertEquals(1, Game.type);
        assertEquals(1, tower.type);
        // The tower's state index moves to the first state of the new era.
        assertEquals(MapCell.stateBase[1], tower.stateIndex);
        Phone.moveTo(1, 3);
        Phone.press(Canvas.FIRE);
        assertEquals(3, TextMenu.items.length);
    }

    @Test
    public void aSplashShotHurtsEveryEnemyInItsRadius() {
        Phone.playMap(0);
        Phone.run(4000);
        MapCell tower = new MapCell((byte) 1, (byte) 2, (byte) 1, (byte) 1);
        Enemy near = (Enemy) Game.enemies.elementAt(0);
        Enemy other = new Enemy((byte) 1, (byte) 0);
        // The second enemy sits one pixel inside the tower's range and the third one pixel outside
        // it.
        other.x = near.x + MapCell.ranges[tower.tierIndex] - 1;
        other.y = near.y;
        Enemy far = new Enemy((byte) 1, (byte) 0);
        far.x = near.x + MapCell.ranges[tower.tierIndex] + 1;
        far.y = near.y;
        Game.enemies.addElement(other);
        Game.enemies.addElement(far);
        Missile shot = new Missile(tower, near);
        // The missile is ticked by itself until it disappears, bounded at 5 s.
        for (int t = 0; shot.visible && t < 5000; t += 50)
            shot.update(50);
        // Each enemy hit loses the tower's damage once, from full health.
        int hurt = Enemy.maxHealths[0] - MapCell.damages[tower.tierIndex];
        assertEquals(hurt, near.health);
        assertEquals(hurt, other.health);
        assertEquals(Enemy.maxHealths[0], far.health);
        // The splash tower slows what it hits.
        assertEquals(MapCell.slows[tower.tierIndex], near.slowFactor, 0.0F);
        assertEquals(1.0F, far.slowFactor, 0.0F);
    }
}
