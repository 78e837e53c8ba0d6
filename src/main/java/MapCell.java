/*
 * A placed tower on the 32-pixel map grid runs a timed state machine (build animation, ready,
 * removal, upgrade animation), aims at an assigned Enemy and fires on it, and paints itself and
 * its build or upgrade columns. The caller calls update each tick, assigns target, treats a true
 * result as a shot, and calls paint with the view offset. Two derived indices select table rows:
 * stateIndex comes from type and level and picks sprite offsets and animation flags, while
 * tierIndex comes from level and rank and picks range, fire interval and cost. Game.activeCells
 * goes up when an animation starts and down when it ends. registerCells puts the cell into the
 * per-square list of every square its range can reach.
 */
import javax.microedition.lcdui.Graphics;

public class MapCell extends GameObject {
    /**
     * Start of each type's block in the per-(type, level) tables; stateIndex = stateBase[type] +
     * level, so type 2 at level 3 reads row 8. Block sizes 2, 3, 5, 6, 8 and 9 match how many
     * levels have a maxLevels entry of 0 or more for that type.
     */
    public static final byte[] stateBase = {0, 2, 5, 10, 16, 24};
    /**
     * Start of each level's run of ranks in the per-tier tables; tierIndex = levelBase[level] +
     * rank, so level 1 rank 2 reads entry 8. The levels own 6, 6, 3, 4, 4, 3, 2, 3 and 1 entries,
     * 32 in total.
     */
    public static final byte[] levelBase = {0, 6, 12, 15, 19, 23, 26, 28, 31};
    /**
     * Pixel offsets that drawBody adds to the sprite position. The row is chosen by stateIndex;
     * the entry is direction + 8 * frame for directional rows, or frame alone otherwise.
     */
    public static final byte[][] frameOffsetX = {
        {0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0, 1, 0, 1, 3, -1, -2},
        {1}, {0, 0}, {0, 0}, {1, 1, 0, -1, -1, -1, 0, 1}, {0, 0}, {0, 0}, {0, 1, 0, 0, 0, -1, 0, 1}, {0}, {0}, {5, 3, 0, -3, -3, -2, 0, 2},
        {0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0}, {4, 2, 0, -3, -4, -2, 0, 2}, {0}, {4, 2, -2, -4, -7, -6, 0, 4}, {0, 0, 0},
        {0, -1, -1, -1, -3, -3, -1, 0}, {0}, {3, 1, 1, 0, -2, -1, 0, 2}, {4, -1, 0, -3, -5, -3, 0, 2}, {-1, -1, -1}, {0},
        {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {3, 0, 0, 0, -3, -2, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    /**
     * Vertical counterpart of frameOffsetX, indexed the same way; negative values lift the sprite
     * above the shadow line.
     */
    public static final byte[][] frameOffsetY = {
        {-19}, {-13, -16, -17, -16, -13, -14, -14, -14, -24, -15, -13, -14, -23, -24, -24, -22}, {-17},
        {-19, -19}, {-20, -17}, {-11, -12, -11, -12, -10, -9, -10, -11}, {-16, -16},
        {-20, -20}, {-12, -14, -13, -14, -12, -12, -12, -12}, {-4}, {-14},
        {-7, -9, -11, -9, -9, -5, -3, -5}, {-13, -14}, {-6, -8, -7, -8, -6, -6, -4, -6},
        {-15}, {-14, -18, -19, -18, -14, -9, -6, -9}, {-12}, {-8, -8, -11, -8, -7, -2, 3, -3},
        {-16, -16, -16}, {-8, -9, -9, -9, -9, -7, -5, -5}, {-12}, {-14, -17, -19, -18, -14, -9, -7, -9},
        {-6, -8, -6, -8, -6, -4, -4, -5}, {-22, -22, -22}, {-12}, {-15, -15, -15, -15, -15, -15, -15, -15},
        {-10, -9}, {-22, -22}, {-10, -10}, {-16, -16, -16, -16, -16, -16, -16, -16},
        {-9, -14, -14, -14, -11, -11, -9, -11}, {-4, -4, -4}, {-2, -2, -2}};
    /**
     * Highest reachable rank per [type][level]. -1 marks a level the type doesn't have, and
     * upgrade refuses there because rank 0 already exceeds it. drawBar draws one pip for each rank
     * up to this value.
     */
    public static final byte[][] maxLevels = {
        {1, 0, -1, -1, -1, -1, -1, -1, -1}, {2, 1, 0, -1, -1, -1, -1, -1, -1},
        {3, 2, 0, 0, 0, -1, -1, -1, -1}, {4, 3, 1, 1, 1, 0, -1, -1, -1},
        {4, 4, 1, 2, 2, 1, 0, 0, -1}, {4, 4, 2, 3, 3, 2, 1, 2, 0}};
    /**
     * Attack range in pixels per tier. aimAt compares squared distance against it, registerCells
     * derives its grid reach from it, and drawRing scales it.
     */
    public static final int[] radii = {
        62, 64, 68, 74, 78, 82,
        52, 54, 56, 58, 60, 62,
        48, 48, 48,
        62, 66, 70, 70,
        100, 105, 110, 115,
        82, 86, 90,
        42, 44, 60, 62, 66, 84};
    public static final int[] damages = {
        3, 5, 8, 12, 14, 24, 4, 8, 10, 12, 14, 22, 4, 4,
        4, 10, 14, 18, 26, 24, 44, 60, 80, 20, 28, 32, 14, 22, 14, 20, 28, 99};
    /**
     * Milliseconds between shots per tier; a cyclic cell also drops back to frame 0 halfway
     * through.
     */
    public static final int[] frameDurations = {
        1100, 1000, 1000, 1000, 1000, 1000, 900, 800, 700, 600, 500, 400,
        1600, 1500, 1400, 1300, 1250, 1200, 1100, 2000, 2000, 2000, 1800,
        600, 500, 400, 400, 200, 800, 700, 600, 2000};
    /**
     * Gold per tier. upgrade charges the entry of the rank being reached, and startAttack returns
     * half of the current tier's entry; the shift rounds down, so 25 returns 12.
     */
    public static final int[] upgradeCosts = {5, 10, 20, 25, 35, 200, 15, 25, 40, 60, 100, 400, 30, 80, 200,
        60, 100, 150, 200, 200, 300, 400, 600, 50, 150, 350, 350, 1000, 250, 300, 800, 2000};
    public static final int[] ranges = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        18, 36, 54, 24, 45, 55, 65, 0, 0, 0, 0, 0, 0, 0, 16, 16, 20, 32, 44, 80};
    public static final float[] slows = {
        1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
        0.7f, 0.6f, 0.5f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 0.9f, 0.9f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static final boolean[] groundAllowed = {
        true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, false,
        false, false, true, true, true, true, true, true};
    public static final boolean[] airAllowed = {
        true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, false, false, false, false, true, true, true, true,
        true, true, true, true, true, true, true, true, true};
    /**
     * Per stateIndex: cells that show frame 1 from a shot until half the interval has passed.
     */
    public static final boolean[] isCyclic = {
        false, true, false, false, true, false, false, true, false, false, false, false,
        true, false, false, false, false, false, true, false, false, false, false,
        false, false, false, true, true, false, false, false, false, false};
    /**
     * Per stateIndex: a count above one makes the ready state step frames once per second.
     */
    public static final byte[] frameCounts = {
        1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1,
        1, 2, 1, 1, 3, 3};
    /**
     * Per stateIndex: whether the cell turns toward its target; when false, direction stays 0 and
     * sprites are chosen by frame only.
     */
    public static final boolean[] hasDirections = {
        false, true, false, false, false, true, false, false, true, false, false, true,
        false, true, false, true, false, true, false, true, false, true,
        true, false, false, true, false, false,
        false, true, true, false, false};
    /**
     * Per-type hue and base saturation, for Game.colorOf, of the burst particles in startAttack.
     */
    private static final int[] burstHues = {32, 44, 0, 60, 16, 200};
    private static final int[] burstSaturations = {50, 50, 0, 0, 50, 50};
    public byte type;
    public byte level;
    /**
     * Row in the per-(type, level) tables; it must be recomputed whenever type or level changes,
     * as setKind does.
     */
    public byte stateIndex;
    /**
     * Entry in the per-tier tables, recomputed on every rank change. registerCells and
     * unregisterCells both read it, so they must run with the same value.
     */
    public byte tierIndex;
    public byte rank;
    /**
     * Animation frame; drawBody uses it in the offset index and as the low bit of the sprite slot.
     */
    public byte frame;
    /**
     * Milliseconds spent in the current animation step; reset on each state change and reused as
     * the frame clock while ready.
     */
    private int timer;
    /**
     * Last facing computed by aimAt, 0 to 7 (0 right, 2 up, 4 left, 6 down); direction copies it
     * only for directional cells.
     */
    public byte defaultDirection = 1;
    public byte direction;
    public byte gridX;
    public byte gridY;
    /**
     * Enemy to shoot, assigned outside this class; update clears it on every ready tick that
     * doesn't fire.
     */
    public Enemy target;
    /**
     * -1 means ready to fire; any other value is milliseconds since the last shot.
     */
    private int attackCooldown = -1;
    /**
     * 0 to 3 are build steps, 4 is ready, 5 is removal, and 6 to 9 are upgrade steps; each
     * animation step lasts 200 ms.
     */
    public byte state;

    public MapCell(byte _type, byte _level, byte _gridX, byte _gridY) {
        type = _type;
        level = _level;
        gridX = _gridX;
        gridY = _gridY;
        // Centre of the 32-pixel tile: gridX 2, gridY 1 gives (80, 48).
        x = 32 * gridX + 16;
        y = 16 + 32 * gridY;
        state = 0;
        // Counts this cell as animating until the build reaches state 4.
        Game.activeCells++;
        stateIndex = (byte) (stateBase[type] + level);
        // rank is still 0 here, so a new cell starts at its level's first tier.
        tierIndex = (byte) (levelBase[level] + rank);
        if (hasDirections[stateIndex]) direction = defaultDirection;
    }
    /**
     * Same formula as tierIndex but for any rank; upgrade uses it to price the next rank before
     * committing.
     */
    public static int levelIndex(int level, int rank) {
        return levelBase[level] + rank;
    }

    /**
     * Advances the state machine by dt milliseconds. Returns true only on the tick a ready cell
     * takes a shot at target.
     */
    public final boolean update(int dt) {
        switch (state) {
            case 0: // build animation
            case 1:
            case 2:
            case 3:
                // Particles exist only from state 1 on, so state 0 has none to move.
                if (state != 0) updateParts(dt);
                timer += dt;
                if (timer >= 200) {
                    timer = 0;
                    state++;
                    // Entering state 1 spawns four sparks spread across the tile width, each with
                    // a random upward speed below 50.
                    if (state == 1) {
                        super.parts = new Particle[4];
                        for (int i = 0; i < super.parts.length; i++)
                            super.parts[i] = new Particle(super.x - 16f + (i + 1) * 32 / 5 + (Game.random.nextInt(5) - 2), y + 16f - Game.random.nextInt(8), 
                                                          0, -Game.random.nextInt(50), 400 + Game.random.nextInt(200), Game.sparkColor);
                    }
                    else if (state == 4) {
                        // Build finished: particles are dropped, the animating count is released
                        // and event 3 is played.
                        super.parts = null;
                        Game.activeCells--;
                        Game.playEvent(3, 1);
                    }
                }
                return false;
            case 4: // ready
                // Multi-frame cells step one frame per second, wrapping at frameCounts.
                if (frameCounts[stateIndex] > 1) {
                    timer += dt;
                    if (timer >= 1000) {
                        timer = 0;
                        frame = (byte) (++frame % frameCounts[stateIndex]);
                    }
                }
                if (attackCooldown != -1) {
                    attackCooldown += dt;
                    if (isCyclic[stateIndex]) {
                        // Cyclic cells return to frame 0 once half the interval has passed, e.g.
                        // after 550 of 1100 ms at tier 0.
                        if (attackCooldown >= frameDurations[tierIndex] >> 1) frame = 0;
                    }
                    // The interval is over and the cell is ready again.
                    if (attackCooldown >= frameDurations[tierIndex]) attackCooldown = -1;
                }
                if (target == null) return false;
                // aimAt is evaluated first, so the cell turns toward the target even when the
                // cooldown blocks the shot.
                if (aimAt((int) target.x, (int) target.y) && target.visible && target.active && attackCooldown == -1) {
                    attackCooldown = 0;
                    if (isCyclic[stateIndex]) frame = 1;
                    return true;
                }
                // Out of range, hidden, inactive or cooling down: the target is dropped, so the
                // next shot needs a new assignment.
                target = null;
                return false;
            case 5: // removal
                updateParts(dt);
                timer += dt;
                // After 600 ms of removal the cell hides itself, releases the animating count and
                // plays event 5.
                if (timer >= 600) {
                    visible = false;
                    Game.activeCells--;
                    Game.playEvent(5, 1);
                }
                return false;
            case 6: // upgrade animation
            case 7:
            case 8:
            case 9:
                if (state != 6) updateParts(dt);
                timer += dt;
                if (timer >= 200) {
                    timer = 0;
                    // State 9 wraps back to ready instead of advancing.
                    if (state != 9) state++;
                    else {
                        state = 4;
                        Game.playEvent(5, 1);
                    }
                    // Entering state 7 spawns 22 particles: 2 sparks near the centre, 8 bursts
                    // flying outward, and 12 dust motes rising across the tile.
                    if (state == 7) {
                        super.parts = new Particle[22];
                        for (int i = 0; i < 2; i++)
                            super.parts[i] = new Particle(super.x + (Game.random.nextInt(6) - 3), y + (Game.random.nextInt(6) - 3), 0, 0, 400 + Game.random.nextInt(200), Game.sparkColor);
                        for (int i = 2; i < 10; i++)
                            super.parts[i] = new Particle(super.x, y, Game.random.nextInt(200) - 100, Game.random.nextInt(200) - 100, 200 + Game.random.nextInt(400), Game.colorOf(0x00ff60, Game.random.nextInt(256)), 3);
                        for (int i = 10; i < 22; i++)
                            super.parts[i] = new Particle(super.x + Game.random.nextInt(32) - 16f, y - Game.random.nextInt(32) + 16f, 0, -(50 + Game.random.nextInt(50)), 200 + Game.random.nextInt(400), Game.dustColor);
                    }
                    else if (state == 4) {
                        // Upgrade finished: particles are dropped, the animating count is released
                        // and Game.shake is reset.
                        super.parts = null;
                        Game.activeCells--;
                        Game.shake = 0;
                    }
                }
                return false;
        }
        return false;
    }
    
    /**
     * A ready cell tests overlap against a 32 by 64 box whose bottom is the tile's bottom edge; a
     * cell at y 48 spans 0 to 64. In every other state the cell reports overlap with any
     * rectangle.
     */
    public boolean intersects(int x, int y, int width, int height) {
        if (state == 4) {
            if (super.x - 16f < x + width && super.x + 16f > x && this.y + 16f - 64f < y + height && this.y + 16f > y) return true;
            else return false;
        }
        else return true;
    }
    
    /**
     * Draws the current state relative to the view offset (left, top). Build and upgrade share a
     * pattern: a column descends, a white beam widens, it narrows with the body shown, and the
     * column rises away. Build beams reach 24 px and use column set 0; upgrade beams reach 8 px
     * and use set 1.
     */
    public void paint(Graphics g, int left, int top) {
        int barHeight;
        switch (state) {
            case 0:
                if (timer != 0) {
                    // The column bottom slides from maxBarHeight above the cell down to the cell
                    // centre as timer runs from 0 to 200.
                    barHeight = (int) (y - top - (200 - timer) * Game.maxBarHeight / 200f + 0.5f);
                    drawColumn(g, (int) (super.x - left + 0.5f), barHeight, 0, 0);
                }
                break;
            case 1:
                // Beam width grows from 1 to 24 px. At timer 100 it is 12 px wide and drawn from
                // the screen top to 6 px below the cell centre.
                barHeight = (int) Math.max(1f, timer * 24 / 200f);
                int emblemY1 = (int) (y - top + 0.5f) + (barHeight >> 1);
                g.setColor(0xffffff);
                g.fillRect((int) (super.x - left + 0.5f) - (barHeight >> 1), 0, barHeight, emblemY1);
                drawColumn(g, (int) (super.x - left + 0.5f), emblemY1, barHeight >> 1, 0);
                paintParts(g, left, top);
                break;
            case 2:
                drawBody(g, left, top);
                barHeight = (int) Math.max(1f, (200 - timer) * 24 / 200f);
                emblemY1 = (int) (y - top + 0.5f) + (barHeight >> 1);
                g.setColor(0xffffff);
                g.fillRect((int) (super.x - left + 0.5f) - (barHeight >> 1), 0, barHeight, emblemY1);
                drawColumn(g, (int) (super.x - left + 0.5f), emblemY1, barHeight >> 1, 0);
                paintParts(g, left, top);
                break;
            case 3:
                drawBody(g, left, top);
                // The column bottom rises from the cell centre by up to maxBarHeight as it leaves.
                barHeight = (int) (y - top - timer * Game.maxBarHeight / 200f + 0.5f);
                drawColumn(g, (int) (super.x - left + 0.5f), barHeight, 0, 0);
                paintParts(g, left, top);
                break;
            case 4:
                drawBody(g, left, top);
                break;
            case 5:
                paintParts(g, left, top);
                break;
            case 6:
                drawBody(g, left, top);
                barHeight = (int) (y - top - (200 - timer) * Game.maxBarHeight / 200f + 0.5f);
                drawColumn(g, (int) (super.x - left + 0.5f), barHeight, 0, 1);
                break;
            case 7:
                drawBody(g, left, top);
                barHeight = (int) Math.max(1f, timer * 8 / 200f);
                emblemY1 = (int) (y - top + 0.5f) + (barHeight >> 1);
                g.setColor(0xffffff);
                g.fillRect((int) (super.x - left + 0.5f) - (barHeight >> 1), 0, barHeight, emblemY1);
                drawColumn(g, (int) (super.x - left + 0.5f), emblemY1, barHeight >> 1, 1);
                paintParts(g, left, top);
                break;
            case 8:
                drawBody(g, left, top);
                barHeight = (int) Math.max(1f, (200 - timer) * 8 / 200f);
                emblemY1 = (int) (y - top + 0.5f) + (barHeight >> 1);
                g.setColor(0xffffff);
                g.fillRect((int) (super.x - left + 0.5f) - (barHeight >> 1), 0, barHeight, emblemY1);
                drawColumn(g, (int) (super.x - left + 0.5f), emblemY1, barHeight >> 1, 1);
                paintParts(g, left, top);
                break;
            case 9:
                drawBody(g, left, top);
                barHeight = (int) (y - top - timer * Game.maxBarHeight / 200f + 0.5f);
                drawColumn(g, (int) (super.x - left + 0.5f), barHeight, 0, 1);
                paintParts(g, left, top);
                break;
        }
    }

    /**
     * Works only on a ready cell. It enters state 5, spawns 16 coloured bursts and 4 sparks, and
     * refunds half the current tier's upgradeCosts entry (level 0 rank 5: 200 gives 100). The cell
     * counts as animating until update hides it.
     */
    public final void startAttack() {
        if (state != 4) return;
        state = 5;
        timer = 0;
        frame = 0;
        super.parts = new Particle[20];
        for (int i = 0; i < 16; i++) 
            super.parts[i] = new Particle(super.x, y - Game.random.nextInt(32), Game.random.nextInt(200) - 100, Game.random.nextInt(200) - 100, 100 + Game.random.nextInt(500), Game.colorOf(burstHues[type], burstSaturations[type] + Game.random.nextInt(50), Game.random.nextInt(100)), 2 + Game.random.nextInt(3));
        for (int i = 16; i < 20; i++) 
            super.parts[i] = new Particle(super.x + Game.random.nextInt(16) - 8f, y - Game.random.nextInt(32), 0, -Game.random.nextInt(50), 400 + Game.random.nextInt(200), Game.sparkColor);
        Game.gold += upgradeCosts[tierIndex] >> 1;
        // The gold particles flying from the gold icon are spawned only at game speed 1.
        if (Game.gameSpeed == 1) {
            for (int i = 0; i < 8; i++)
                Game.particles.addElement(
                    new Particle(Game.hudX - 70 + (GameUtils.getSpriteWidth(Game.goldIconId) >> 1), 2 + (GameUtils.getSpriteHeight(Game.goldIconId) >> 1), 
                    Game.random.nextInt(100) - 50, -Game.random.nextInt(50), 
                    200 + Game.random.nextInt(200), Game.colorOf(54, Game.random.nextInt(100), 100), 2));
        }
        Game.activeCells++;
    }
    
    /**
     * Raises rank by one only when the cell is ready, below its maxLevels cap, and the player can
     * afford the next tier. Example: level 0 rank 0 costs 10 gold (tier 1) and leaves tierIndex at
     * 1.
     */
    public final void upgrade() {
        if (state != 4 || rank >= maxLevels[type][level]) return;
        if (Game.gold < upgradeCosts[levelIndex(level, rank + 1)]) return;
        state = 6;
        timer = 0;
        frame = 0;
        // Unregister with the old tierIndex and register with the new one, so the footprint
        // removed matches the one added earlier.
        unregisterCells();
        rank++;
        tierIndex = (byte) (levelBase[level] + rank);
        Game.gold -= upgradeCosts[tierIndex];
        registerCells();
        Game.activeCells++;
        // Non-directional cells are held at direction 0 so drawBody picks the first sprite pair.
        if (!hasDirections[stateIndex]) direction = 0;
    }

    /**
     * Changes type and its stateIndex row but keeps level, rank, tierIndex and range registration;
     * it does not check maxLevels for the new type.
     */
    public final void setKind(byte _type) {
        type = _type;
        stateIndex = (byte) (stateBase[type] + level);
        timer = 0;
        frame = 0;
        if (!hasDirections[stateIndex]) direction = 0;
    }
    
    /**
     * Circle whose radius is the given factor times the tier's range; factor 1.0 at tier 0 gives
     * 62 px and a 124 px bounding box. offsetY shifts it vertically.
     */
    public final void drawRing(Graphics g, int left, int top, int offsetY, int color, float scale) {
        int pixelRadius = (int) (scale * radii[tierIndex] + 0.5f);
        g.setColor(color);
        g.drawArc((int) (super.x - left - pixelRadius + 0.5f), (int) (y - top + offsetY - pixelRadius + 0.5f), pixelRadius << 1, pixelRadius << 1, 0, 360);
    }
    
    /**
     * Draws a tile-sized frame and the rank pips. offsetX shifts x; w is size * 32 - 2, which is
     * 30 at size 1.
     */
    public final void drawBar(Graphics g, int left, int top, int offsetX, float size, boolean framed) {
        // Any exception while drawing is swallowed, leaving the bar partly drawn.
        try {
            int pip;
            int x = (int) (super.x - 16f + offsetX - left + 1f + 0.5f);
            int y = (int) (this.y - 16f - top + 1f + 0.5f);
            int w = (int) (size * 32f - 2f + 0.5f);
            if (framed) {
                // Blue outer and white inner outline, then pixelBuffer drawn with alpha as the
                // backdrop (32 pixels per row), then a 2-pixel black strip along the bottom.
                g.setColor(0x38b4f9);
                g.drawRect(x, y, w, w - 2);
                g.setColor(0xffffff);
                g.drawRect(x + 1, y + 1, w - 2, w - 4);
                g.setColor(0);
                g.drawRGB(Game.pixelBuffer, 0, 32, x + 2, y + 2, w - 3, w - 5, true);
                g.fillRect(x, y + w - 1, w + 1, 2);
            }
            // Pips are drawn only at full size: empty ones for ranks above the current one, filled
            // ones from rank down to 0, three per row on alternating rows.
            if (size == 1) {
                // Rank 4 sits in column 1, row 1, so its offsets are (26*2>>2)+3 = 16 and
                // (26*3>>2)+2 = 21.
                for (pip = maxLevels[type][level]; pip > rank; pip--)
                    Game.drawFrame(g, Game.ringSprites[1], x + (26 * ((pip % 3) + 1) >> 2) + 3, y + (26 * ((pip / 3 << 1) + 1) >> 2) + 2, Graphics.HCENTER | Graphics.VCENTER);
                for (pip = rank; pip >= 0; pip--)
                    Game.drawFrame(g, Game.ringSprites[0], x + (26 * ((pip % 3) + 1) >> 2) + 3, y + (26 * ((pip / 3 << 1) + 1) >> 2) + 2, Graphics.HCENTER | Graphics.VCENTER);
       
            }
        } catch (Exception e) {}
    }

    /**
     * i indexes the offset tables. The sprite slot in towerSprites is direction * 2 + frame,
     * giving two frames per direction. Level 8 draws no shadow.
     */
    private void drawBody(Graphics g, int left, int top) {
        int i = hasDirections[stateIndex] ? direction + (frame << 3) : frame;
        if (level != 8)
            Game.drawFrame(g, Game.shadowSprite, (int) super.x - left, (int) y + 16 - top, Graphics.HCENTER | Graphics.BOTTOM);
        // Directions 3 to 5 reuse the frames of their right-side counterparts (1, 0, 7) through
        // drawSpriteEx, centred by subtracting half the sprite size. Other directions go through
        // drawFrame, centred.
        if (direction >= 3 && direction <= 5) {
            int spriteIndex = Game.towerSprites[level][(directionSlot(direction) << 1) + frame];
            GameUtils.drawSpriteEx(g, spriteIndex,
                             (int) super.x - left + frameOffsetX[stateIndex][i] - GameUtils.getSpriteWidth(spriteIndex) / 2,
                             (int) y + 16 - top - (GameUtils.getSpriteHeight(Game.shadowSprite) >> 1) + frameOffsetY[stateIndex][i] - GameUtils.getSpriteHeight(spriteIndex) / 2, 1);
        }
        else Game.drawFrame(g, Game.towerSprites[level][(direction << 1) + frame], (int) super.x - left + frameOffsetX[stateIndex][i], (int) y + 16 - top - (GameUtils.getSpriteHeight(Game.shadowSprite) >> 1) + frameOffsetY[stateIndex][i], Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * Maps a left-side direction to its horizontal counterpart; it is only called for 3 to 5, so
     * -1 never reaches the sprite lookup.
     */
    private static byte directionSlot(byte dir) {
        switch (dir) {
        case 3:  return 1;
        case 4:  return 0;
        case 5:  return 7;
        default: return -1;
        }
    }
    
    /**
     * Stacks column pieces upward in 32-px steps from bottom until past the screen top, the halves
     * halfGap pixels either side of x; set picks the sprites: 0 build, 1 upgrade, 2 a shot.
     */
    public static void drawColumn(Graphics g, int x, int bottom, int halfGap, int set) {
        for (; bottom > 0; bottom -= 32) {
            Game.drawFrame(g, Game.columnSprites[set][1], x - halfGap, bottom, Graphics.RIGHT | Graphics.BOTTOM);
            Game.drawFrame(g, Game.columnSprites[set][0], x + halfGap, bottom, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
    
    /**
     * Adds this cell to the list of every grid square within its reach of (radius + 15) / 32
     * squares: radius 62 gives 2, a 5 by 5 block, and radius 100 gives 3. Squares off the map or
     * with cellIndex -1 are skipped. addElement keeps duplicates, so registering twice needs two
     * removals.
     */
    public final void registerCells() {
        int cellRange = ((radii[tierIndex] - 1) + 16) / 32;
        for (int x = -cellRange; x <= cellRange; x++) {
            for (int y = -cellRange; y <= cellRange; y++) {
                if (Game.inBounds(gridX + x, gridY + y) && Game.cellIndex[gridX + x][gridY + y] != -1)
                    Game.cellLists[Game.cellIndex[gridX + x][gridY + y]].addElement(this);
            }
        }
    }
    
    /**
     * Mirror of registerCells. removeElement drops one occurrence per square, and the squares
     * match those registered only if tierIndex hasn't changed since.
     */
    public final void unregisterCells() {
        int cellRange = ((radii[tierIndex] - 1) + 16) / 32;
        for (int x = -cellRange; x <= cellRange; x++) {
            for (int y = -cellRange; y <= cellRange; y++) {
                if (Game.inBounds(gridX + x, gridY + y) && Game.cellIndex[gridX + x][gridY + y] != -1)
                    Game.cellLists[Game.cellIndex[gridX + x][gridY + y]].removeElement(this);
            }
        }
    }
    
    /**
     * Returns true when the point is within the tier's range, comparing squared distance with
     * squared radius, and then updates the facing. An axis direction wins when its component
     * exceeds twice the other; otherwise a diagonal is chosen. At tier 0 (62), dx 40 and dy -30
     * give 2500 ≤ 3844; neither 40 > 60 nor 30 > 80 holds, so the facing is 1. A dx of 0 takes the
     * left-side branch.
     */
    public final boolean aimAt(int targetX, int targetY) {
        int dx = targetX - (int) super.x;
        int dy = targetY - (int) y;
        if (dx * dx + dy * dy <= radii[tierIndex] * radii[tierIndex]) {
            if (dx > 0) {
                if (dy > 0) {
                    if (Math.abs(dx) > Math.abs(dy) << 1) defaultDirection = 0;
                    else if (Math.abs(dy) > Math.abs(dx) << 1) defaultDirection = 6;
                    else defaultDirection = 7;
                }
                else {
                    if (Math.abs(dx) > Math.abs(dy) << 1) defaultDirection = 0;
                    else if (Math.abs(dy) > Math.abs(dx) << 1) defaultDirection = 2;
                    else defaultDirection = 1;
                }
            }
            else {
                if (dy > 0) {
                    if (Math.abs(dx) > Math.abs(dy) << 1) defaultDirection = 4;
                    else if (Math.abs(dy) > Math.abs(dx) << 1) defaultDirection = 6;
                    else defaultDirection = 5;
                }
                else {
                    if (Math.abs(dx) > Math.abs(dy) << 1) defaultDirection = 4;
                    else if (Math.abs(dy) > Math.abs(dx) << 1) defaultDirection = 2;
                    else defaultDirection = 3;
                }
            }
            // defaultDirection changes even for non-directional cells; only directional ones
            // actually turn.
            if (hasDirections[stateIndex]) direction = defaultDirection;
            return true;
        }
        return false;
    }
}
