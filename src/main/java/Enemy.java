/*
 * Models one enemy walking a waypoint path, from spawn through movement, tower targeting, leaking
 * into the base, and a death sequence. The constructor places it at waypoint 0 with a random lane
 * offset and faces it toward waypoint 1. Each tick, move advances it, calls advanceWaypoint
 * whenever a target point is reached, and hands itself to untargeted map cells that can aim at it.
 * While active is true it walks with a two-frame cycle; once active is false, move, intersects and
 * paint switch to an eight-frame death sequence with particles. Static peakProgress and
 * lowestProgress are shared by all enemies.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends GameObject {

    /**
     * Starting row in frameOffsetX and frameOffsetY for each base; adding kind gives spriteIndex,
     * so base 5 with kind 4 lands on row 14 + 4 = 18, the short two-entry row.
     */
    private static final byte[] baseOffsets = {0, 0, 4, 4, 9, 14};

    /**
     * Per-row pixel offsets subtracted from the rounded position to get the sprite's draw origin;
     * full rows have eight entries indexed by direction * 2 + frame, and the last row has two,
     * indexed by frame alone.
     */
    public static final byte[][] frameOffsetX = {
            {8,  8,  11, 11, 16, 17, 11, 11},
            {11, 11, 9,  9,  10, 10, 9,  9},
            {8,  9,  10, 10, 14, 14, 10, 9},
            {10, 10, 11, 11, 10, 10, 11, 11},
            {11, 11, 11, 11, 8,  8,  11, 11},
            {10, 11, 9,  9,  8,  9,  9,  9},
            {8,  9,  10, 10, 13, 12, 10, 10},
            {9,  9,  11, 11, 10, 10, 11, 11},
            {13, 13, 12, 12, 12, 12, 12, 12},
            {11, 9,  10, 10, 9,  10, 10, 10},
            {11, 10, 9,  9,  9,  9,  9,  9},
            {11, 10, 10, 10, 10, 11, 10, 10},
            {12, 11, 11, 11, 10, 9,  11, 11},
            {12, 12, 15, 15, 11, 11, 15, 15},
            {11, 11, 13, 12, 15, 15, 12, 12},
            {10, 10, 10, 10, 9,  9,  10, 10},
            {11, 10, 11, 11, 10, 11, 10, 10},
            {12, 12, 12, 12, 10, 10, 12, 12},
            {12, 12}
    };

    public static final byte[][] frameOffsetY = {
            {18, 18, 15, 15, 19, 19, 15, 15},
            {19, 19, 17, 17, 19, 19, 16, 17},
            {19, 19, 17, 16, 19, 19, 14, 13},
            {19, 19, 17, 16, 19, 19, 17, 17},
            {16, 16, 17, 17, 16, 16, 19, 19},
            {18, 18, 18, 18, 18, 18, 17, 18},
            {15, 15, 15, 14, 15, 15, 18, 17},
            {19, 19, 16, 16, 19, 19, 18, 18},
            {21, 21, 19, 19, 21, 21, 24, 24},
            {18, 18, 17, 17, 18, 18, 18, 18},
            {19, 19, 17, 17, 18, 18, 18, 19},
            {16, 16, 15, 15, 15, 15, 16, 16},
            {18, 18, 16, 16, 19, 19, 18, 18},
            {16, 17, 18, 17, 16, 17, 22, 21},
            {20, 20, 17, 17, 20, 20, 18, 18},
            {14, 15, 14, 13, 14, 15, 17, 16},
            {17, 17, 15, 15, 18, 18, 14, 14},
            {20, 20, 18, 17, 20, 20, 18, 18},
            {29, 27}
    };

    /**
     * Indexed by death frame 0 to 7: how far above the position the death sprite's top edge is
     * placed.
     */
    public static final int[] spriteHeights = {14, 21, 25, 25, 25, 14, 14, 14};
    /**
     * Per-kind tables for kinds 0 to 4; speeds are pixels per second, since move divides speed
     * times milliseconds by 1000.
     */
    public static final int[] speeds         = {30, 50, 30, 20, 40};
    public static final int[] maxHealths     = {30, 25, 25, 40, 30};
    public static final int[] rewards        = {2,  2,  2,  2,  3};
    /**
     * Lives removed when this kind passes the final waypoint, before the damage boost is applied.
     */
    public static final int[] leakDamages    = {5,  5,  15, 5,  5};

    /**
     * -1 means not slowed; otherwise milliseconds since the slow began, reset to -1 with
     * slowFactor back to 1 after 3500 ms.
     */
    public int slowTimer = -1;
    public float slowFactor = 1.0f;

    private byte baseIndex;
    public byte kind;
    public byte spriteIndex;
    public int health;
    public byte waypointIndex = 1;

    /**
     * Shift added to each waypoint on the axis chosen by its third column (0 for x, 1 for y), kept
     * within -10 to 10 so enemies spread across the lane.
     */
    private float laneOffset;
    /**
     * Lane offset that applied to the waypoint just reached, so advanceWaypoint measures the new
     * segment from where the enemy actually arrived.
     */
    private float prevLaneOffset;

    private byte direction;

    /**
     * 0 or 1 while walking, 0 to 7 while dying.
     */
    public byte frame;
    public int frameTimer;
    /**
     * False once the enemy is dying; visible is cleared separately when the death sequence ends or
     * the enemy leaks.
     */
    public boolean active;
    /**
     * Shared by all enemies: the highest segment index (waypointIndex - 1) any enemy has entered,
     * and the lowest one move has seen.
     */
    public static byte peakProgress = 0;
    public static byte lowestProgress = 0;

    public Enemy(byte base, byte kind) {
        this.kind = kind;
        baseIndex = base;
        spriteIndex = (byte)(baseOffsets[base] + kind);
        // Health is scaled globally and, when boosted, per kind, then rounded: 30 * 1.5 * 1.0 +
        // 0.5 gives 45.
        health = (int)(maxHealths[kind] * Game.healthScale * (Game.boostEnabled ? Game.healthBoost[kind] : 1.0f) + 0.5f);

        active = true;
        x = Game.waypoints[0][0];
        y = Game.waypoints[0][1];
        // nextInt(20) - 10 gives an offset from -10 to 9.
        laneOffset = Game.random.nextInt(20) - 10;

        // facing: 0 = right, 1 = up, 2 = left, 3 = down
        float dx = Game.waypoints[waypointIndex][0] + (Game.waypoints[waypointIndex][2] == 0 ? laneOffset : 0.0f) - Game.waypoints[0][0];
        float dy = Game.waypoints[waypointIndex][1] + (Game.waypoints[waypointIndex][2] == 1 ? laneOffset : 0.0f) - Game.waypoints[0][1];
        // Horizontal facing needs |dx| strictly larger than |dy|; ties and a zero vector fall to
        // the vertical case, where dy of zero picks up. For dx 30, dy -5 the enemy faces right.
        if (dx > 0.0f && Math.abs(dx) > Math.abs(dy)) {
            direction = 0;
        } else if (dx < 0.0f && Math.abs(dx) > Math.abs(dy)) {
            direction = 2;
        } else {
            if (dy > 0.0f) {
                direction = 3;
            } else {
                direction = 1;
            }
        }
    }

    public final void move(int deltaMs) {
        if (!active) {
            // Death sequence advances one frame per 100 ms; past frame 7 it holds at 7 and hides
            // the enemy, while particles keep updating.
            frameTimer += deltaMs;
            if (frameTimer >= 100) {
                frame++;
                frameTimer = 0;
                if (frame >= 8) {
                    frame = 7;
                    visible = false;
                }
            }
            updateParts(deltaMs);
        } else {
            int remaining = deltaMs;
            // Time past 3500 ms is dropped, not carried over.
            if (slowTimer != -1) {
                slowTimer += deltaMs;
                if (slowTimer >= 3500) {
                    slowTimer = -1;
                    slowFactor = 1.0f;
                }
            }

            // keep walking while leftover time carries the enemy past waypoints
            while (true) {
                byte prevWaypoint = waypointIndex;
                float targetX = Game.waypoints[waypointIndex][0] + (Game.waypoints[waypointIndex][2] == 0 ? laneOffset : 0.0f);
                float targetY = Game.waypoints[waypointIndex][1] + (Game.waypoints[waypointIndex][2] == 1 ? laneOffset : 0.0f);
                float dx = targetX - x;
                float dy = targetY - y;
                float speed = speeds[kind] * (slowTimer != -1 ? slowFactor : 1.0f);
                // Distance this pass can cover: speed 30 over 100 ms gives 3 pixels.
                float step = (speed * remaining) / 1000.0f;

                // Already on the target, so the division by a zero distance is skipped and the
                // next waypoint is taken directly.
                if (dx == 0.0f && dy == 0.0f) {
                    advanceWaypoint(dx, dy);
                } else {
                    // scale is step over the distance left; below 1 the enemy moves that fraction
                    // of the way, at 1 or more it lands exactly on the target.
                    float scale = (float)Math.sqrt((step * step) / (dx * dx + dy * dy));
                    x += dx * Math.min(1.0f, scale);
                    y += dy * Math.min(1.0f, scale);
                    if (scale >= 1.0f) {
                        // Time spent reaching the target is remaining / scale: 100 ms left, step
                        // 3, distance 2 gives scale 1.5, so 67 ms are used and 33 ms carry into
                        // the next pass.
                        int consumed = (int)(remaining / scale + 0.5f);
                        remaining -= consumed;
                        prevLaneOffset = laneOffset;
                        // The lane offset drifts by -2 to 2 at each waypoint, clamped to -10 to
                        // 10.
                        laneOffset = Math.min(10.0f, Math.max(-10.0f, laneOffset + (Game.random.nextInt(5) - 2)));
                        advanceWaypoint(dx, dy);
                    }
                }

                // Only a waypoint change loops again; at the last waypoint advanceWaypoint leaves
                // the index alone, so the loop ends.
                if (prevWaypoint == waypointIndex) {
                    break;
                }
            }

            if (waypointIndex > 0) {
                // Cells listed for the current segment are offered this enemy if they have no
                // target, their tier allows this kind (kind 4 checks airAllowed, others
                // groundAllowed) and aimAt accepts the truncated position; the first qualifying
                // enemy keeps the cell.
                for (int i = 0; i < Game.cellLists[waypointIndex - 1].size(); i++) {
                    MapCell cell = (MapCell)Game.cellLists[waypointIndex - 1].elementAt(i);
                    if (cell.target == null && ((kind != 4 && MapCell.groundAllowed[cell.tierIndex]) || (kind == 4 && MapCell.airAllowed[cell.tierIndex])) && cell.aimAt((int)x, (int)y)) {
                        cell.target = this;
                    }
                }
            }

            frameTimer += deltaMs;
            float animSpeed = speeds[kind] * (slowTimer != -1 ? slowFactor : 1.0f);
            // Walking frames alternate every 10000 / speed ms: speed 30 gives about 333 ms, and a
            // slow factor of 0.5 doubles that.
            if (frameTimer >= 10000.0f / animSpeed) {
                // Addition binds before &, so frame toggles between 0 and 1.
                frame = (byte)(frame + 1 & 1);
                frameTimer = 0;
            }
        }
        // Runs in both states, lowering the shared minimum when this enemy's segment is behind it.
        if (waypointIndex - 1 < lowestProgress)
            lowestProgress = (byte)(waypointIndex - 1);
    }

    private void advanceWaypoint(float dx, float dy) {
        // Before the last waypoint, step to the next one and re-face along the new segment;
        // otherwise the enemy leaks.
        if (waypointIndex < Game.waypointCount - 1) {
            waypointIndex++;
            if (waypointIndex - 1 > peakProgress)
                peakProgress = (byte)(waypointIndex - 1);

            // Segment vector from the previous target (with prevLaneOffset) to the next (with
            // laneOffset), facing chosen by the same rule as the constructor.
            float mx = Game.waypoints[waypointIndex][0] + (Game.waypoints[waypointIndex][2] == 0 ? laneOffset : 0.0f)
                    - Game.waypoints[waypointIndex - 1][0] - (Game.waypoints[waypointIndex - 1][2] == 0 ? prevLaneOffset : 0.0f);
            float my = Game.waypoints[waypointIndex][1] + (Game.waypoints[waypointIndex][2] == 1 ? laneOffset : 0.0f)
                    - Game.waypoints[waypointIndex - 1][1] - (Game.waypoints[waypointIndex - 1][2] == 1 ? prevLaneOffset : 0.0f);
            if (mx > 0.0f && Math.abs(mx) > Math.abs(my)) {
                direction = 0;
            } else if (mx < 0.0f && Math.abs(mx) > Math.abs(my)) {
                direction = 2;
            } else {
                if (my > 0.0f) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            }
        } else {
            // reached the end of the path: the enemy leaks and damages the base
            visible = false;
            if (!Game.baseDestroyed) {
                // Boosted damage is truncated by the int cast: 20 lives minus 15 * 1.2 leaves 2.
                // Lives clamp at zero, and zero marks the base destroyed, after which leaks cost
                // nothing.
                Game.lives = (int)(Game.lives - leakDamages[kind] * (Game.boostEnabled ? Game.damageBoost[kind] : 1.0f));
                Game.lives = Math.max(0, Game.lives);
                if (Game.lives <= 0) {
                    Game.baseDestroyed = true;
                }
            }
            // Every leak, even after the base is destroyed, resets idleTicks and may vibrate for
            // 200 ms.
            Game.idleTicks = 0;
            if (GameResources.vibrationOn) {
                GameUtils.vibrate(200);
            }
        }
    }

    /**
     * Screen-space test: the sprite box, shifted by camera offset cx, cy, must overlap the
     * rectangle from 0,0 to width,height; hidden enemies never intersect.
     */
    public final boolean intersects(int cx, int cy, int width, int height) {
        if (!visible) {
            return false;
        }
        int left, top, right, bottom;
        if (active) {
            // Kind 4 on base 5 has one direction-free pair of frames, indexed by frame alone.
            if (kind == 4 && baseIndex == 5) {
                left = (int)(x + 0.5f) - cx - frameOffsetX[spriteIndex][frame];
                top = (int)(y + 0.5f) - cy - frameOffsetY[spriteIndex][frame];
                right = left + GameUtils.getSpriteWidth(Game.enemySprites[kind][frame]);
                bottom = top + GameUtils.getSpriteHeight(Game.enemySprites[kind][frame]);
            } else if (direction != 2) {
                left = (int)(x + 0.5f) - cx - frameOffsetX[spriteIndex][(direction << 1) + frame];
                top = (int)(y + 0.5f) - cy - frameOffsetY[spriteIndex][(direction << 1) + frame];
                right = left + GameUtils.getSpriteWidth(Game.enemySprites[kind][(direction << 1) + frame]);
                bottom = top + GameUtils.getSpriteHeight(Game.enemySprites[kind][(direction << 1) + frame]);
            } else {
                // facing left reuses the right-facing frames, mirrored
                left = (int)(x + 0.5f) - cx - frameOffsetX[spriteIndex][(direction << 1) + frame];
                top = (int)(y + 0.5f) - cy - frameOffsetY[spriteIndex][(direction << 1) + frame];
                // Size comes from right-facing sprite idx - 4, while offsets still come from
                // entries 4 and 5 of the row.
                right = left + GameUtils.getSpriteWidth(Game.enemySprites[kind][(direction << 1) + frame - 4]);
                bottom = top + GameUtils.getSpriteHeight(Game.enemySprites[kind][(direction << 1) + frame - 4]);
            }
        } else {
            // Dying frames below 5 come from walkFrames[frame], later ones from attackFrames[frame
            // - 2], and the box is centred on the position.
            left = (int)(x + 0.5f) - cx - ((frame < 5 ? GameUtils.getSpriteWidth(Game.walkFrames[frame]) : GameUtils.getSpriteWidth(Game.attackFrames[frame - 2])) >> 1);
            top = (int)(y + 0.5f) - cy - ((frame < 5 ? GameUtils.getSpriteHeight(Game.walkFrames[frame]) : GameUtils.getSpriteHeight(Game.attackFrames[frame - 2])) >> 1);
            right = left + (frame < 5 ? GameUtils.getSpriteWidth(Game.walkFrames[frame]) : GameUtils.getSpriteWidth(Game.attackFrames[frame - 2]));
            bottom = top + (frame < 5 ? GameUtils.getSpriteHeight(Game.walkFrames[frame]) : GameUtils.getSpriteHeight(Game.attackFrames[frame - 2]));
        }
        return left < width && right > 0 && top < height && bottom > 0;
    }

    public final void paint(Graphics g, int cx, int cy) {
        int ix = (int)(x + 0.5f);
        int iy = (int)(y + 0.5f);
        if (active) {
            int idx = (direction << 1) + frame;
            // Aura and slow icon are drawn first so the enemy sprite overlaps them.
            if (Game.boostEnabled) {
                Game.drawFrame(g, Game.auraSprites[Game.auraIndex], ix - cx - 22, iy - cy - 23, 0);
            }
            if (slowTimer != -1) {
                Game.drawFrame(g, Game.slowIconSprite, ix - cx - 16, iy - cy - 25, 0);
            }
            if (kind == 4 && baseIndex == 5) {
                Game.drawFrame(g, Game.enemySprites[kind][frame], ix - cx - frameOffsetX[spriteIndex][frame], iy - cy - frameOffsetY[spriteIndex][frame], 0);
            } else if (direction != 2) {
                Game.drawFrame(g, Game.enemySprites[kind][idx], ix - cx - frameOffsetX[spriteIndex][idx], iy - cy - frameOffsetY[spriteIndex][idx], 0);
            } else {
                // Draws right-facing frame idx - 4 with transform 1, at the left-facing offsets.
                GameUtils.drawSpriteEx(g, Game.enemySprites[kind][idx - 4], ix - cx - frameOffsetX[spriteIndex][idx], iy - cy - frameOffsetY[spriteIndex][idx], 1);
            }
            if (Game.showHealthBars) {
                // idx is remapped to a sprite that exists, so the bar sits just above that
                // sprite's height.
                if (direction == 2) {
                    idx -= 4;
                } else if (kind == 4 && baseIndex == 5) {
                    idx = 0;
                }
                float maxHealth = maxHealths[kind] * Game.healthScale * (Game.boostEnabled ? Game.healthBoost[kind] : 1.0f);
                // Fill width out of 18 pixels, rounded: 15 of 30 health gives 9.
                int barWidth = (int)(18.0f * (health / maxHealth) + 0.5f);
                g.setColor(0);
                g.fillRect(ix - 10 - cx, iy - GameUtils.getSpriteHeight(Game.enemySprites[kind][idx]) - cy - 4, 20, 4);
                // Widths 0 to 8 blend red toward yellow and 9 to 18 yellow toward green; width 9
                // passes step 0 to the yellow-green blend.
                int color = barWidth >= 9 ? Game.blendColor(barWidth - 9, 9, 0xFFFF00, 0x00FF00) : Game.blendColor(barWidth, 9, 0xFF0000, 0xFFFF00);
                g.setColor(color);
                g.fillRect(ix - 9 - cx, iy - GameUtils.getSpriteHeight(Game.enemySprites[kind][idx]) - cy - 3, barWidth, 2);
            }
        } else {
            // Death frame centred horizontally, its top lifted by spriteHeights[frame].
            Game.drawFrame(g, frame < 5 ? Game.walkFrames[frame] : Game.attackFrames[frame - 2], ix - cx, iy - cy - spriteHeights[frame], Graphics.HCENTER | Graphics.TOP);
            paintParts(g, cx, cy);
        }
    }

    public final void spawnParticles() {
        parts = new Particle[8];
        for (int i = 0; i < parts.length; i++) {
            // Eight particles at the current position; the third and fourth arguments each range
            // -100 to 99, the fifth 200 to 399, and the sixth puts 128 to 255 in the red byte.
            parts[i] = new Particle(x, y, Game.random.nextInt(200) - 100, Game.random.nextInt(200) - 100, 300 + Game.random.nextInt(200) - 100, (Game.random.nextInt(128) + 128) << 16, 3);
        }
    }
}
