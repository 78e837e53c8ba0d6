/*
 * Runs a projectile fired by a tower at an enemy, from the tower's muzzle until its impact effect
 * ends. The constructor reads the tower's typeTable row to set the muzzle point and launch height.
 * Each update call then moves the projectile and animates it while state is 1. On arrival it
 * switches to state 2, spawns spark particles and calls damageTarget, which changes enemy health,
 * slow, the shared gold and score, and the HUD particle list. paint and intersects read the same
 * state, frame, position and arcHeight to draw or cull the projectile, and visible is cleared once
 * the impact effect has played for about 500 ms.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile extends GameObject {
    /**
     * Indexed by the tower's stateIndex. Column 1 selects the projectile kind, which indexes
     * speeds, pathKinds and towerFrames. Column 2 selects the impact frame set, which indexes
     * frameCounts and enemyFrames. Column 3 is the launch height, column 4 the muzzle distance,
     * and column 5 a muzzle multiplier (0 fires from the tower centre).
     */
    public static final byte[][] typeTable = {
            {-1, 0, 5, 28, 8, 1},
            {-1, 1, 5, 46, 10, -1},
            {-1, 10, 5, 22, 10, 1},
            {-1, 11, 5, 8, 14, 1},
            {-1, 2, 0, 20, 0, 0},
            {-1, 10, 5, 26, 10, 1},
            {-1, 11, 5, 12, 14, 1},
            {-1, 2, 0, 32, 0, 0},
            {-1, 3, 4, 26, 16, 1},
            {-1, 10, 5, 22, 12, 1},
            {-1, 12, 5, 20, 12, 1},
            {-1, 13, 5, 16, 14, 1},
            {-1, 2, 0, 26, 0, 0},
            {-1, 3, 4, 18, 14, 1},
            {-1, 12, 5, 30, 12, 1},
            {-1, 12, 4, 34, 14, 1},
            {-1, 13, 5, 8, 12, 1},
            {-1, 13, 5, 18, 18, 1},
            {-1, 2, 0, 36, 0, 0},
            {-1, 4, 4, 18, 0, 0},
            {-1, 12, 5, 14, 12, 1},
            {-1, 12, 4, 38, 12, 1},
            {-1, 13, 5, 18, 22, 1},
            {-1, 14, 3, 36, 0, 0},
            {-1, 15, 5, 26, 0, 0},
            {-1, 6, 5, 28, 18, 1},
            {-1, 9, 1, 26, 0, 0},
            {-1, 5, 2, 32, 0, 0},
            {-1, 17, 5, 24, 12, 1},
            {-1, 7, 4, 30, 16, 1},
            {-1, 16, 5, 28, 20, 1},
            {-1, 14, 3, 36, 0, 1},
            {-1, 18, 5, 30, 0, 1}};
    /**
     * Flight speed for each projectile kind in pixels per second, indexed by typeTable column 1;
     * update converts it to a per-tick step.
     */
    public static int[] speeds = {120, 100, 80, 140, 120, 600, 100, 100, 100, 80, 140, 100, 300, 300, 100, 300, 300, 400, 600};
    /**
     * Height profile for each projectile kind: 0 descends linearly, 1 and 2 select a column of
     * curvePoints, 3 rises straight up and then drops onto the target, and -1 falls to the default
     * of arcOffset, which returns 0.
     */
    private static final byte[] pathKinds = {0, 1, 1, 2, 0, 3, 0, 0, 0, 1, 0, 1, -1, -1, -1, 0, 0, 0, 3};
    /**
     * Frame count of each impact frame set, indexed by typeTable column 2; update spreads the
     * frames evenly over 500 ms.
     */
    public static final byte[] frameCounts = {1, 4, 5, 2, 5, 3};
    public static final byte[] sizes = {1, 1, 1, 1, 8, 2, 2, 2, 2, 2};
    /**
     * Breakpoints of a piecewise-linear height curve: column 0 is flight progress from 0 to 1, and
     * columns 1 and 2 are height multipliers of the launch height for path kinds 1 and 2.
     */
    private static final float[][] curvePoints = {
            {0.0F, 1.0F, 1.0F},
            {0.25F, 1.37F, 1.0F},
            {0.5F, 1.5F, 0.95F},
            {0.75F, 1.37F, 0.72F},
            {1.0F, 0.0F, 0.0F}};
    public Enemy target;
    public MapCell tower;
    private float startX;
    private float startY;
    /**
     * Height in pixels above the ground position at which the projectile is drawn; paint subtracts
     * it from y.
     */
    private float arcHeight;
    /**
     * 1 while in flight and 2 while the impact effect plays; intersects returns false for any
     * other value.
     */
    private byte state;
    private byte frame;
    /**
     * Millisecond accumulator used both for flight animation frames and for the impact effect's
     * duration.
     */
    private int timer;
    /**
     * Random per-copy pixel offsets in -6..6, created only for projectile kind 11, so paint can
     * draw three scattered copies of it.
     */
    private byte[] offsetX;
    private byte[] offsetY;

    /**
     * Takes the firing tower and the enemy it aims at; the tower's stateIndex selects the
     * typeTable row that every later method reads.
     */
    public Missile(MapCell tower, Enemy target) {
        this.tower = tower;
        this.target = target;
        // The muzzle is offset from the tower centre along one of eight directions. For example,
        // with direction 1, muzzle distance 10 and multiplier 1, dirX gives 7 and dirY gives -7,
        // so the shot starts 7 px right of and 7 px above the tower.
        super.x = this.startX = tower.x + dirX(tower.direction, typeTable[tower.stateIndex][4]) * typeTable[tower.stateIndex][5];
        super.y = this.startY = tower.y + dirY(tower.direction, typeTable[tower.stateIndex][4]) * typeTable[tower.stateIndex][5];
        this.arcHeight = typeTable[tower.stateIndex][3];
        // Column 0 chooses the start state; every row of the shown table holds -1, so each missile
        // starts in flight.
        if (typeTable[tower.stateIndex][0] != -1) {
            this.state = 0;
        } else {
            this.state = 1;
        }
        // nextInt(13) - 6 gives offsets from -6 to 6 inclusive, fixed for the missile's lifetime
        // so the scattered copies do not jitter between frames.
        if (typeTable[tower.stateIndex][1] == 11) {
            this.offsetX = new byte[3];
            this.offsetY = new byte[3];
            for (int i = 0; i < 3; i++) {
                this.offsetX[i] = (byte) (Game.random.nextInt(13) - 6);
                this.offsetY[i] = (byte) (Game.random.nextInt(13) - 6);
            }
        }
    }

    /**
     * Advances the missile by dt milliseconds. In flight it animates, moves, recomputes the arc
     * height and detects arrival; during impact it times the effect and ends it by clearing
     * visible.
     */
    public final void update(int dt) {
        // The target keeps moving, so the remaining vector is recomputed from the current position
        // on every call.
        float dx = target.x - super.x;
        float dy = target.y - super.y;
        switch (this.state) {
            // in flight towards the target
            case 1:
                switch (typeTable[tower.stateIndex][1]) {
                    // Kind 4 picks one of eight direction frames from the signs of dx and dy, with
                    // screen y growing downward: 0 right, 1 up-right, 2 up, 3 up-left, 4 left, 5
                    // down-left, 6 down, 7 down-right. A dx of exactly 0 falls into the left-hand
                    // branches.
                    case 4:
                        if (dx > 0.0F) {
                            if (dy > 0.0F) {
                                // An axis counts as dominant only when it is more than twice the
                                // other. For example, dx 10 and dy 3 give frame 0 (10 > 6), while
                                // dx 10 and dy 8 give the diagonal frame 7.
                                if (Math.abs(dx) > Math.abs(dy) * 2.0F) {
                                    frame = 0;
                                } else if (Math.abs(dy) > Math.abs(dx) * 2.0F) {
                                    frame = 6;
                                } else {
                                    frame = 7;
                                }
                            } else if (Math.abs(dx) > Math.abs(dy) * 2.0F) {
                                frame = 0;
                            } else if (Math.abs(dy) > Math.abs(dx) * 2.0F) {
                                frame = 2;
                            } else {
                                frame = 1;
                            }
                        } else if (dy > 0.0F) {
                            if (Math.abs(dx) > Math.abs(dy) * 2.0F) {
                                frame = 4;
                            } else if (Math.abs(dy) > Math.abs(dx) * 2.0F) {
                                frame = 6;
                            } else {
                                frame = 5;
                            }
                        } else if (Math.abs(dx) > Math.abs(dy) * 2.0F) {
                            frame = 4;
                        } else if (Math.abs(dy) > Math.abs(dx) * 2.0F) {
                            frame = 2;
                        } else {
                            frame = 3;
                        }
                        break;
                    // These kinds flip between frames 0 and 1 roughly every 100 ms.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                    case 16:
                    case 17:
                        // Resetting to 0 drops any overshoot, so with 60 ms ticks the flip happens
                        // every 120 ms rather than every 100 ms.
                        timer += dt;
                        if (timer >= 100) {
                            timer = 0;
                            frame = (byte) (1 - frame);
                        }
                        break;
                    // Kind 12 shows frame 0 for about 100 ms and then stays on frame 1; paint
                    // draws the muzzle flash only while the frame is 0.
                    case 12:
                        if (frame == 0) {
                            timer += dt;
                            if (timer >= 100) {
                                timer = 0;
                                frame++;
                            }
                        }
                        break;
                    // Kind 13 holds frame 0 for about 40 ms and then picks a random frame 0..3 on
                    // each call. Drawing 0 again restarts the 40 ms wait, which makes the muzzle
                    // flash in paint reappear.
                    case 13:
                        if (frame == 0) {
                            timer += dt;
                            if (timer >= 40) {
                                timer = 0;
                                frame++;
                            }
                        } else {
                            frame = (byte) Game.random.nextInt(4);
                        }
                        break;
                }
                // Distance covered this tick; for example, speed 120 and dt 50 give 6 px.
                float step = speeds[typeTable[tower.stateIndex][1]] * dt / 1000.0F;
                float ratio = 0.0F;
                // Only the kinds whose pathKind is 3 (5 and 18 in the table) take the
                // rise-and-drop branch; all others move straight toward the target.
                if (pathKinds[typeTable[tower.stateIndex][1]] != 3) {
                    // ratio is step divided by the remaining distance, so min(1, ratio) moves a
                    // fraction of the remaining vector and never overshoots. With 6 px to go on a
                    // 30 px gap the fraction is 0.2; a ratio of 1 or more means arrival. With zero
                    // distance and a positive step the quotient is infinite, which also counts as
                    // arrival.
                    ratio = (float) Math.sqrt(step * step / (dx * dx + dy * dy));
                    super.x += dx * Math.min(1.0F, ratio);
                    super.y += dy * Math.min(1.0F, ratio);
                    // Progress is measured along whichever axis has the larger start-to-target
                    // span, so a nearly vertical shot does not divide by a tiny horizontal span.
                    if (Math.abs(target.x - startX) >= Math.abs(target.y - startY)) {
                        this.arcHeight = arcOffset(target.x - startX, target.x - super.x);
                    } else {
                        this.arcHeight = arcOffset(target.y - startY, target.y - super.y);
                    }
                } else {
                    // rises to twice the tile size, then drops onto the target
                    if (frame == 0) {
                        arcHeight += step;
                        if (arcHeight >= Game.tileSize << 1) {
                            arcHeight = Game.tileSize << 1;
                            frame++;
                        }
                    } else {
                        super.x = target.x;
                        super.y = target.y;
                        arcHeight -= step;
                        // The fall stops at 37 px rather than 0; the height is then zeroed and
                        // ratio set to 1 so the impact below happens in this same call.
                        if (arcHeight <= 37.0F) {
                            arcHeight = 0.0F;
                            ratio = 1.0F;
                        }
                    }
                }
                // Arrival: the missile snaps onto the target, switches to the impact state with
                // its frame and timer reset, spawns sparks and deals damage, all in one call.
                if (ratio >= 1.0F) {
                    state = 2;
                    frame = 0;
                    timer = 0;
                    super.x = target.x;
                    super.y = target.y;
                    arcHeight = 0;
                    float sx = target.x - startX;
                    float sy = target.y - startY;
                    // scale resizes the start-to-target vector to length 50, so sparks fly on
                    // along the shot's direction. For example, a 30,40 vector (length 50) gives
                    // scale 1, and 60,80 gives 0.5.
                    float scale = (float) Math.sqrt(2500.0F / (sx * sx + sy * sy));
                    float vx = sx * scale;
                    float vy = sy * scale;
                    super.parts = new Particle[4];
                    // Each of the four sparks gets ±20 jitter on each velocity component and a
                    // life of 350..449. Its colour value is 128..255 shifted into bits 16 to 23.
                    for (int i = 0; i < super.parts.length; i++) {
                        super.parts[i] = new Particle(super.x, super.y,
                                vx + Game.random.nextInt(40) - 20,
                                vy + Game.random.nextInt(40) - 20,
                                400 + Game.random.nextInt(100) - 50,
                                (Game.random.nextInt(128) + 128) << 16,
                                2);
                    }
                    // A nonzero range for the tower's tier makes the hit a splash. Squared
                    // distances are compared so no square root is needed; an enemy exactly at the
                    // range edge is still hit.
                    if (MapCell.ranges[tower.tierIndex] != 0) {
                        float rangeSq = MapCell.ranges[tower.tierIndex] * MapCell.ranges[tower.tierIndex];
                        // Every enemy in the global list is tested, the target included;
                        // damageTarget itself skips enemies that are not visible and active.
                        for (int i = 0; i < Game.enemies.size(); i++) {
                            Enemy enemy = (Enemy) Game.enemies.elementAt(i);
                            float ddx = super.x - enemy.x;
                            float ddy = super.y - enemy.y;
                            if (rangeSq >= ddx * ddx + ddy * ddy) {
                                damageTarget(enemy);
                            }
                        }
                    } else if (target.visible && target.active) {
                        // Without splash, only the aimed-at enemy is hit, and only if it is still
                        // visible and active at arrival.
                        damageTarget(target);
                    }
                }
                break;
            // impact animation
            case 2:
                // The impact effect lasts about 500 ms in each branch below.
                timer += dt;
                // Impact set 3 follows the moving target and flips its frame on every call for 500
                // ms; paint draws the matching lightning from the tower.
                if (typeTable[tower.stateIndex][2] == 3) {
                    super.x = target.x;
                    super.y = target.y + 0.1F;
                    frame = (byte) (1 - frame);
                    if (timer >= 500) visible = false;
                } else if (typeTable[tower.stateIndex][1] == 18) {
                    // Kind 18 keeps frame 0 and just waits 500 ms while paint widens and then
                    // narrows its beam.
                    if (timer >= 500) visible = false;
                } else if (timer >= 500 / frameCounts[typeTable[tower.stateIndex][2]]) {
                    // Frame duration is 500 / frameCount, so set 4 (5 frames) advances every 100
                    // ms and set 0 (1 frame) waits 500 ms.
                    frame++;
                    timer = 0;
                    // Once the frame index runs past the last frame, it is clamped back so a later
                    // paint still indexes a valid frame, and the missile is hidden.
                    if (frame >= frameCounts[typeTable[tower.stateIndex][2]]) {
                        frame = (byte) (frameCounts[typeTable[tower.stateIndex][2]] - 1);
                        visible = false;
                    }
                }
                // Spark particles exist only after impact, so they are advanced only in this
                // state.
                updateParts(dt);
                break;
        }
    }

    /**
     * Applies the tower tier's damage and slow to one enemy and, if that hit kills it, pays the
     * reward and spawns effects. Enemies that are not visible or not active are ignored.
     */
    private void damageTarget(Enemy enemy) {
        if (enemy.visible && enemy.active) {
            enemy.health -= MapCell.damages[tower.tierIndex];
            // A slows value of 1.0 means no slow, and enemies of kind 2 are never slowed. Taking
            // the minimum keeps the strongest slow already applied, while resetting slowTimer
            // restarts its duration.
            if (MapCell.slows[tower.tierIndex] != 1.0F && enemy.kind != 2) {
                enemy.slowTimer = 0;
                enemy.slowFactor = Math.min(enemy.slowFactor, MapCell.slows[tower.tierIndex]);
            }
            // The kill block runs only on the hit that drops health to zero or below, because
            // active is cleared here and damageTarget skips enemies that are not active.
            if (enemy.health <= 0) {
                // The reward is the enemy's base reward times the global scale, and times the
                // kind's bonus multiplier only when the boost is on; the result is truncated to an
                // int.
                int reward = (int) (Enemy.rewards[enemy.kind] * Game.rewardScale * (Game.boostEnabled ? Game.bonusMultipliers[enemy.kind] : 1.0F));
                Game.gold += reward;
                // The score multiplier comes from scoreIndex only when scoreMode is -1; otherwise
                // entry 0 of scoreTable is used.
                Game.score += (int) (reward * Game.scoreTable[(Game.scoreMode == -1) ? Game.scoreIndex : 0]);
                enemy.active = false;
                enemy.frameTimer = 0;
                enemy.frame = 0;
                enemy.spawnParticles();
                // Gold and score particles are spawned only at game speed 1. They start from
                // two HUD icons and fly upward.
                if (Game.gameSpeed == 1) {
                    for (int i = 0; i < 8; i++) {
                        // Each of the eight loop passes adds one gold-coloured and one
                        // score-coloured particle, centred on its icon, with horizontal speed
                        // -50..49, upward speed 0..49 and a life of 200..399. The two colour calls
                        // differ only in their first argument.
                        Game.particles.addElement(new Particle(Game.hudX - 70 + (GameUtils.getSpriteWidth(Game.goldIconId) >> 1),
                                2 + (GameUtils.getSpriteHeight(Game.goldIconId) >> 1),
                                Game.random.nextInt(100) - 50,
                                -Game.random.nextInt(50),
                                200 + Game.random.nextInt(200),
                                Game.colorOf(54, Game.random.nextInt(100), 100), 2));
                        Game.particles.addElement(new Particle(2 + (GameUtils.getSpriteWidth(Game.scoreIconId) >> 1),
                                5 + (GameUtils.getSpriteHeight(Game.scoreIconId) >> 1),
                                Game.random.nextInt(100) - 50,
                                -Game.random.nextInt(50),
                                200 + Game.random.nextInt(200),
                                Game.colorOf(212, Game.random.nextInt(100), 100), 2));
                    }
                }
            }
        }
    }

    /**
     * Reports whether the missile's current bounding box overlaps the screen rectangle from 0,0 to
     * viewW,viewH, after shifting world coordinates by viewX, viewY.
     */
    public final boolean intersects(int viewX, int viewY, int viewW, int viewH) {
        if (!visible) return false;
        // The box stays all zeros for any state other than 1 or 2, so the overlap test below
        // returns false.
        int left = 0, top = 0, right = 0, bottom = 0;
        switch (state) {
            case 1:
                switch (typeTable[tower.stateIndex][1]) {
                    case 4:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // These kinds take the whole view as their box, so they always count as on
                        // screen.
                        left = 0;
                        top = 0;
                        right = viewW;
                        bottom = viewH;
                        break;
                    default:
                        // The other flying kinds use their current sprite's size, centred on the
                        // position rounded to the nearest pixel.
                        left = (int) (super.x + 0.5F) - viewX - (GameUtils.getSpriteWidth(Game.towerFrames[typeTable[tower.stateIndex][1]][frame]) >> 1);
                        top = (int) (super.y + 0.5F) - viewY - (GameUtils.getSpriteHeight(Game.towerFrames[typeTable[tower.stateIndex][1]][frame]) >> 1);
                        right = left + GameUtils.getSpriteWidth(Game.towerFrames[typeTable[tower.stateIndex][1]][frame]);
                        bottom = top + GameUtils.getSpriteHeight(Game.towerFrames[typeTable[tower.stateIndex][1]][frame]);
                        break;
                }
                break;
            case 2:
                // During impact, the box is the current impact sprite from the tower's frame set,
                // centred the same way.
                left = (int) (super.x + 0.5F) - viewX - (GameUtils.getSpriteWidth(Game.enemyFrames[typeTable[tower.stateIndex][2]][frame]) >> 1);
                top = (int) (super.y + 0.5F) - viewY - (GameUtils.getSpriteHeight(Game.enemyFrames[typeTable[tower.stateIndex][2]][frame]) >> 1);
                right = left + GameUtils.getSpriteWidth(Game.enemyFrames[typeTable[tower.stateIndex][2]][frame]);
                bottom = top + GameUtils.getSpriteHeight(Game.enemyFrames[typeTable[tower.stateIndex][2]][frame]);
                break;
        }
        // The comparisons are strict, so a box that only touches the view edge, such as right ==
        // 0, is culled.
        if (left >= viewW || right <= 0 || top >= viewH || bottom <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws the missile in screen space by subtracting viewX and viewY. Most flying kinds are
     * drawn at y - arcHeight so they appear to fly above the ground. Impacts draw their effect,
     * the impact sprite and then the spark particles.
     */
    public final void paint(Graphics g, int viewX, int viewY) {
        switch (state) {
            case 1:
                switch (typeTable[tower.stateIndex][1]) {
                    case 10:
                    case 11:
                        // Kinds 10 and 11 are drawn as short line segments aimed at the target.
                        // step scales the remaining vector so its dominant axis becomes 4 px,
                        // giving a segment running from position - u to position + u.
                        float dx = target.x - super.x;
                        float dy = target.y - super.y;
                        float step;
                        // For example, dx -20 and dy 10 give step 0.2, so u is -4, 2 and the
                        // segment spans 8 px horizontally.
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            step = 4.0F / Math.abs(dx);
                        } else if (dy != 0.0F) {
                            step = 4.0F / Math.abs(dy);
                        } else
                            step = 0.0F;
                        float ux = dx * step;
                        float uy = dy * step;
                        if (typeTable[tower.stateIndex][1] == 10) {
                            drawDoubleLine(g,
                                    (int) (super.x - ux - viewX + 0.5F), (int) (super.y - arcHeight - uy - viewY + 0.5F),
                                    (int) (super.x + ux - viewX + 0.5F), (int) (super.y - arcHeight + uy - viewY + 0.5F),
                                    0x532500, 0xCFAA7E);
                        } else {
                            // Kind 11 draws three copies, each shifted by its constructor offsets.
                            for (int i = 0; i < 3; i++) {
                                drawDoubleLine(g,
                                        (int) (super.x - ux - viewX + 0.5F) + offsetX[i], (int) (super.y - arcHeight - uy - viewY + 0.5F) + offsetY[i],
                                        (int) (super.x + ux - viewX + 0.5F) + offsetX[i], (int) (super.y - arcHeight + uy - viewY + 0.5F) + offsetY[i],
                                        0x532500, 0xCFAA7E);
                            }
                        }
                        break;
                    case 12:
                    case 13:
                        // While frame is still 0, kinds 12 and 13 draw a flash sprite at the
                        // muzzle (start raised by the launch height) plus a beam toward the target
                        // whose dominant axis is 12 px.
                        if (frame == 0) {
                            dx = target.x - startX;
                            dy = target.y - startY;
                            if (Math.abs(dx) >= Math.abs(dy)) {
                                step = 12.0F / Math.abs(dx);
                            } else if (dy != 0.0F) {
                                step = 12.0F / Math.abs(dy);
                            } else
                                step = 0.0F;
                            // Capping the scale at 1 keeps the beam from reaching past the target
                            // when it is closer than 12 px.
                            step = Math.min(1.0F, step);
                            ux = dx * step;
                            uy = dy * step;
                            Game.drawFrame(g, Game.hitFrame,
                                    (int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F), Graphics.HCENTER | Graphics.VCENTER);
                            drawDoubleLine(g,
                                    (int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F),
                                    (int) (startX + ux - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] + uy - viewY + 0.5F),
                                    0xFFEE92, 0xFFFDEF);
                        }
                        break;
                    case 14:
                        // Kind 14 draws two jagged four-segment lines, white and then light blue,
                        // each segment ending at a random point within -16..15 px of the raised
                        // tower point. New random points are picked on every paint, so the lines
                        // flicker.
                        int px = (int) tower.x;
                        int py = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F);
                        g.setColor(0xFFFFFF);
                        for (int i = 0; i < 4; i++) {
                            int nx = (int) tower.x + Game.random.nextInt(32) - 16;
                            int ny = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F) + Game.random.nextInt(32) - 16;
                            g.drawLine(px - viewX, py - viewY, nx - viewX, ny - viewY);
                            px = nx;
                            py = ny;
                        }
                        px = (int) tower.x;
                        py = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F);
                        g.setColor(0x8CBCE8);
                        for (int i = 0; i < 4; i++) {
                            int nx = (int) tower.x + Game.random.nextInt(32) - 16;
                            int ny = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F) + Game.random.nextInt(32) - 16;
                            g.drawLine(px - viewX, py - viewY, nx - viewX, ny - viewY);
                            px = nx;
                            py = ny;
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                        g.setColor(0xFFFFFF);
                        g.drawLine((int) startX - viewX, (int) startY - typeTable[tower.stateIndex][3] - viewY, (int) super.x - viewX, (int) (super.y - arcHeight - viewY));
                        int offX = 0, offY = 0;
                        // The side offset is applied on the minor axis, so a mostly horizontal
                        // beam is widened vertically and a mostly vertical one horizontally.
                        if (Math.abs((int) startX - super.x) >= Math.abs((int) startY - super.y)) {
                            offY = 1;
                        } else {
                            offX = 1;
                        }
                        if (typeTable[tower.stateIndex][1] == 15) {
                            g.setColor(0x00FFFF);
                        } else if (typeTable[tower.stateIndex][1] == 16) {
                            g.setColor(0xD2FF00);
                        } else {
                            g.setColor(0xE64DFD);
                        }
                        g.drawLine((int) startX - viewX + offX, (int) startY - viewY - typeTable[tower.stateIndex][3] + offY, (int) super.x - viewX + offX, (int) (super.y - arcHeight - viewY + offY));
                        g.drawLine((int) startX - viewX - offX, (int) startY - viewY - typeTable[tower.stateIndex][3] - offY, (int) super.x - viewX - offX, (int) (super.y - arcHeight - viewY - offY));

                        offX <<= 1;
                        offY <<= 1;
                        if (typeTable[tower.stateIndex][1] == 15) {
                            g.setColor(0x0072FF);
                        } else if (typeTable[tower.stateIndex][1] == 16) {
                            g.setColor(0x24FF00);
                        } else {
                            g.setColor(0x7E16FF);
                        }
                        g.drawLine((int) startX - viewX + offX, (int) startY - viewY - typeTable[tower.stateIndex][3] + offY, (int) super.x - viewX + offX, (int) (super.y - arcHeight - viewY + offY));
                        g.drawLine((int) startX - viewX - offX, (int) startY - viewY - typeTable[tower.stateIndex][3] - offY, (int) super.x - viewX - offX, (int) (super.y - arcHeight - viewY - offY));
                        // A muzzle sprite is drawn over the beam's start: kind 15 uses frame set
                        // 6, kind 16 set 8 and kind 17 set 7, with the 0/1 frame that update
                        // toggles.
                        if (typeTable[tower.stateIndex][1] == 15) {
                            Game.drawFrame(g, Game.towerFrames[6][frame],
                                    (int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F), Graphics.HCENTER | Graphics.VCENTER);
                        } else if (typeTable[tower.stateIndex][1] == 16) {
                            Game.drawFrame(g, Game.towerFrames[8][frame],
                                    (int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F), Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            Game.drawFrame(g, Game.towerFrames[7][frame],
                                    (int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 18:
                        // For kind 18, frame 0 is the rising phase: a vertical line at the muzzle
                        // x in a randomly varying colour, whose top end rises with arcHeight.
                        if (frame == 0) {
                            g.setColor(Game.colorOf(0, 100, 50 + Game.random.nextInt(50)));
                            if (arcHeight <= Game.tileSize) {
                                g.drawLine((int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - viewY + 0.5F),
                                        (int) (startX - viewX + 0.5F), (int) (startY - arcHeight - viewY + 0.5F));
                            } else {
                                // Once arcHeight passes one tile, the lower end also moves up by
                                // arcHeight minus tileSize, so the segment slides upward instead
                                // of growing further.
                                g.drawLine((int) (startX - viewX + 0.5F), (int) (startY - typeTable[tower.stateIndex][3] - arcHeight + Game.tileSize - viewY + 0.5F),
                                        (int) (startX - viewX + 0.5F), (int) (startY - arcHeight - viewY + 0.5F));
                            }

                        } else {
                            // Frame 1 is the falling phase: a column is drawn above the target,
                            // with its lower end arcHeight pixels above the target's ground point.
                            py = (int) (target.y - arcHeight - viewY + 0.5F);
                            MapCell.drawColumn(g,
                                    (int) (target.x - viewX + 0.5F), py, 0, 2);
                        }
                        break;
                    default:
                        Game.drawFrame(g, Game.towerFrames[typeTable[tower.stateIndex][1]][frame],
                                (int) (super.x - viewX + 0.5F), (int) (super.y - arcHeight - viewY + 0.5F), Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }
                break;
            case 2:
                // Impact set 3 draws lightning from the raised tower point to the target: two
                // passes (white, then light blue) of jittered polylines whose corners sit 20%,
                // 40%, 60% and 80% of the way along, plus a closing segment onto the target.
                if (typeTable[tower.stateIndex][2] == 3) {
                    int px = (int) tower.x;
                    int py = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F);
                    g.setColor(0xFFFFFF);
                    for (int i = 0; i < 4; i++) {
                        // t moves each corner linearly from the tower toward the target; jitter of
                        // -6..5 px is added and redrawn on every paint.
                        float t = (i + 1) / 5.0F;
                        int tx = (int) (t * target.x + (1.0F - t) * tower.x);
                        int ty = (int) (t * target.y + (1.0F - t) * (tower.y - typeTable[tower.stateIndex][3]));
                        tx += Game.random.nextInt(12) - 6;
                        ty += Game.random.nextInt(12) - 6;
                        g.drawLine(px - viewX, py - viewY, tx - viewX, ty - viewY);
                        px = tx;
                        py = ty;
                    }
                    g.drawLine(px - viewX, py - viewY, (int) target.x - viewX, (int) target.y - viewY);
                    px = (int) tower.x;
                    py = (int) (tower.y - typeTable[tower.stateIndex][3] + 0.5F);
                    g.setColor(0x8CBCE8);
                    for (int i = 0; i < 4; i++) {
                        float t = (i + 1) / 5.0F;
                        int tx = (int) (t * target.x + (1.0F - t) * tower.x);
                        int ty = (int) (t * target.y + (1.0F - t) * (tower.y - typeTable[tower.stateIndex][3]));
                        tx += Game.random.nextInt(12) - 6;
                        ty += Game.random.nextInt(12) - 6;
                        g.drawLine(px - viewX, py - viewY, tx - viewX, ty - viewY);
                        px = tx;
                        py = ty;
                    }
                    g.drawLine(px - viewX, py - viewY, (int) target.x - viewX, (int) target.y - viewY);
                } else if (typeTable[tower.stateIndex][1] == 18) {
                    // The kind 18 impact beam's width rises linearly from 0 to 32 px over the
                    // first 250 ms and falls back to 0 at 500 ms.
                    int width;
                    if (timer <= 250) {
                        // For example, timer 125 gives width 16 and timer 375 also gives 16.
                        width = (int) (32.0F * timer / 250.0F + 0.5F);
                    } else {
                        width = (int) (32.0F * (500 - timer) / 250.0F + 0.5F);
                    }
                    g.setColor(0xFFFFFF);
                    // The filled rectangle runs from the top of the screen (y 0) down to the
                    // target, centred on the target's x.
                    g.fillRect((int) (target.x - viewX + 0.5F) - (width >> 1), 0, width, (int) (target.y - viewY + 0.5F));
                    MapCell.drawColumn(g,
                            (int) (target.x - viewX + 0.5F), (int) (target.y - viewY + 0.5F), width >> 1, 2);
                }
                // Impact set 5 has no impact sprite; every other set draws its current frame 8 px
                // above the impact point.
                if (typeTable[tower.stateIndex][2] != 5) {
                    Game.drawFrame(g, Game.enemyFrames[typeTable[tower.stateIndex][2]][frame],
                            (int) (super.x - viewX + 0.5F), (int) (super.y - arcHeight - viewY + 0.5F - 8.0f), Graphics.HCENTER | Graphics.VCENTER);
                }
                paintParts(g, viewX, viewY);
                break;
        }
    }

    /**
     * Draws a line in colorA and a copy shifted 1 px right and down in colorB, leaving colorB as
     * the current colour.
     */
    private static void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2, int colorA, int colorB) {
        g.setColor(colorA);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(colorB);
        g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * Horizontal part of a step of the given length in one of eight directions, counted
     * counterclockwise on screen from 0 = right. Diagonals use 0.7 times the step, rounded;
     * unknown directions give 0.
     */
    private static int dirX(byte direction, byte step) {
        switch (direction) {
            case 0:
                return step;
            case 1:
            case 7:
                // For example, a step of 10 gives (int)(7.0 + 0.5) = 7, and a step of 14 gives
                // (int)(9.8 + 0.5) = 10.
                return (int) (step * 0.7F + 0.5F);
            case 2:
            case 6:
                return 0;
            case 3:
            case 5:
                return -(int) (step * 0.7F + 0.5F);
            case 4:
                return -step;
            default:
                return 0;
        }
    }

    /**
     * Vertical part for the same eight directions; screen y grows downward, so directions 1 to 3
     * give negative values and 5 to 7 positive ones.
     */
    private static int dirY(byte direction, byte step) {
        switch (direction) {
            case 0:
            case 4:
                return 0;
            case 1:
            case 3:
                return -(int) (step * 0.7F + 0.5F);
            case 2:
                return -step;
            case 5:
            case 7:
                return (int) (step * 0.7F + 0.5F);
            case 6:
                return step;
            default:
                return 0;
        }
    }

    // height above ground along the flight, interpolated from curvePoints for curved paths
    private float arcOffset(float total, float remaining) {
        switch (pathKinds[typeTable[tower.stateIndex][1]]) {
            case 0:
                // Linear descent: the full launch height at the start, falling to 0 at the target.
                // For example, total 100, remaining 25 and height 28 give 7.
                return remaining / total * typeTable[tower.stateIndex][3];
            case 1:
            case 2:
                // progress runs from 0 at the launch point to 1 at the target, measured along the
                // axis the caller chose.
                float progress = 1.0F - remaining / total;
                int seg = 0;
                // The search finds the first segment whose upper breakpoint is at or above
                // progress.
                for (int i = 0; i < curvePoints.length - 1; i++) {
                    if (progress <= curvePoints[i + 1][0]) {
                        seg = i;
                        break;
                    }
                }
                // localT is the fraction through that segment. For example, progress 0.6 falls in
                // segment 2 with localT 0.4; path kind 1 then gives 1.5 + 0.4 × (1.37 - 1.5) =
                // 1.448, and a launch height of 28 gives about 40.5 px.
                float localT = (progress - curvePoints[seg][0]) * (1.0F / (curvePoints[seg + 1][0] - curvePoints[seg][0]));
                return (curvePoints[seg][pathKinds[typeTable[tower.stateIndex][1]]] + localT * (curvePoints[seg + 1][pathKinds[typeTable[tower.stateIndex][1]]] - curvePoints[seg][pathKinds[typeTable[tower.stateIndex][1]]])) * typeTable[tower.stateIndex][3];
        }
        // Path kinds -1 and 3 have no case here and fly with no arc height from this method.
        return 0.0F;
    }
}
