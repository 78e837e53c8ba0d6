/*
 * Static helpers for text, sprite images, resource data, music and vibration, with their shared
 * state kept in static fields and in GameResources tables. Sprite ids below 35 index
 * GameResources.images directly, while ids from 35 up select a spriteRects row naming a source
 * image, a region, flags and optional anchor offsets. loadSprite and releaseSprite reference-count
 * image loads through useCounts, and the drawing methods clip regions against the Graphics clip
 * and the image bounds. loadData caches a length-prefixed resource into soundData through
 * openResource, readChunk and closeStream, which share dataStream; startMusic later plays those
 * cached bytes as MIDI through GameCanvas.player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameUtils {

    /**
     * Colour of the shadow or outline that drawOutlinedString paints behind the text.
     */
    public static int red, green, blue;
    /**
     * Stream opened by openResource, read by readChunk and released by closeStream; only one
     * resource is open at a time.
     */
    public static InputStream dataStream;
    public static int dataPosition;
    public static int dataSize;

    /**
     * Loops because a single read may return fewer bytes than asked; it stops early on a
     * non-positive read or an IOException, leaving the rest of buf as it was.
     */
    private static void readFully(InputStream in, byte[] buf, int offset, int length) {
        try {
            int total = 0;
            do {
                int n = in.read(buf, total + offset, length - total);
                total += n;
                if (n <= 0) break;
            } while (total < length);
        } catch (IOException _ex) {}
    }

    /**
     * Reads the 4-byte big-endian length header and returns it, so loadData can size its buffer;
     * header bytes 00 00 01 00 give 256, and dataPosition restarts at 0 after the header.
     */
    private static int openResource(int index) {
        dataStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/" + GameResources.resourceFileNames[index]));
        byte[] header = new byte[4];
        readFully(dataStream, header, 0, 4);
        dataSize = GameResources.readBigEndianInt(header, 0);
        dataPosition = 0;
        return dataSize;
    }

    private static void closeStream() {
        // Nulling the field makes a second call a no-op.
        if (dataStream != null) {
            try { dataStream.close(); } catch (Exception _ex) {}
            dataStream = null;
        }
    }

    private static void readChunk(byte[] dest, int offset, int length) {
        readFully(dataStream, dest, offset, length);
        dataPosition += length;
    }

    public static String getString(int index) {
        // An out-of-range index yields an empty string instead of throwing.
        if (index >= 0 && index < GameResources.labelTable.length)
            return selectString(GameResources.labelTable[index]);
        return "";
    }

    /**
     * GameResources.variant picks the column of each text, so it must be a valid index into every
     * row of labelTable.
     */
    private static String selectString(String[] variants) {
        return variants[GameResources.variant];
    }

    public static int getStringWidth(Font font, String str) {
        return font.stringWidth(str);
    }

    public static int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static void drawOutlinedString(Graphics g, String str, int x, int y, int r, int gr, int b, int style) {
        // Bit 1 turns on the shadow, drawn at (-1,-1); bit 2 together with bit 1 replaces it with
        // four one-pixel offsets; bit 2 on its own adds nothing. Style 3 therefore makes five
        // drawString calls, and the Graphics is left set to r, gr, b.
        boolean shadow = (style & 1) != 0;
        boolean fullOutline = (style & 2) != 0;
        if (shadow) {
            setRgb(g, red, green, blue);
            if (fullOutline) {
                g.drawString(str, x - 1, y, 0);
                g.drawString(str, x, y - 1, 0);
                g.drawString(str, x + 1, y, 0);
                g.drawString(str, x, y + 1, 0);
            } else {
                g.drawString(str, x - 1, y - 1, 0);
            }
        }
        setRgb(g, r, gr, b);
        g.drawString(str, x, y, 0);
    }

    public static void drawCenteredString(Graphics g, String str, int x, int y, int r, int gr, int b, int style) {
        // Shifts x left by half the text width in the current font, so width 40 at x 100 starts at
        // 80.
        drawOutlinedString(g, str, x - (getStringWidth(g.getFont(), str) >> 1), y, r, gr, b, style);
    }

    public static void setRgb(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    // Ids from 35 upwards refer to regions of a source image described in spriteRects.
    public static void loadSprite(int id) {
        if (id < 0) return;
        int imgIndex = id;
        // Region ids set spriteLoaded once per row, so loading the same region twice adds only one
        // use to its source image.
        if (id >= 35) {
            int sub = id - 35;
            imgIndex = GameResources.spriteRects[sub][0];
            if (GameResources.spriteLoaded[sub]) return;
            GameResources.spriteLoaded[sub] = true;
        }
        if (imgIndex < 30) {
            GameResources.useCounts[imgIndex]++;
            // The image file is read only when the count goes from 0 to 1; an IOException leaves
            // the slot null.
            if (GameResources.useCounts[imgIndex] == 1) {
                try {
                    GameResources.images[imgIndex] = Image.createImage("/" + GameResources.resourceFileNames[imgIndex]);
                } catch (IOException _ex) {}
            }
        }
        // A frame is requested only while GameCanvas reports a repaint pending.
        if (GameCanvas.repaintPending)
            GameCanvas.requestFrame();
    }

    /**
     * Mirrors loadSprite: a region counts down only if it was marked loaded, the count never drops
     * below zero, and at zero the image slot is cleared so the next loadSprite reads it again. Two
     * regions on one image give a count of 2, and releasing one keeps the image.
     */
    public static void releaseSprite(int id) {
        if (id < 0) return;
        int imgIndex = id;
        if (id >= 35) {
            int sub = id - 35;
            imgIndex = GameResources.spriteRects[sub][0];
            if (!GameResources.spriteLoaded[sub]) return;
            GameResources.spriteLoaded[sub] = false;
        }
        if (GameResources.useCounts[imgIndex] > 0)
            GameResources.useCounts[imgIndex]--;
        if (GameResources.useCounts[imgIndex] == 0)
            GameResources.images[imgIndex] = null;
    }

    /**
     * Region rows hold source image, source x, source y, width and height (-1 means the full image
     * size), flags, and optional x and y offsets that are subtracted from the position. A row
     * {5,10,0,16,-1,0,8} drawn at x 100 starts at 92, with its height taken from image 5.
     */
    public static void drawSprite(Graphics g, int id, int x, int y) {
        if (id < 0) return;
        if (id >= 35) {
            int sub = id - 35;
            int imgId = GameResources.spriteRects[sub][0];
            int sx = GameResources.spriteRects[sub][1];
            int sy = GameResources.spriteRects[sub][2];
            int sw = GameResources.spriteRects[sub][3];
            int sh = GameResources.spriteRects[sub][4];
            int flags = GameResources.spriteRects[sub][5];
            if (GameResources.spriteRects[sub].length >= 7)
                x -= GameResources.spriteRects[sub][6];
            if (GameResources.spriteRects[sub].length >= 8)
                y -= GameResources.spriteRects[sub][7];
            if (sw == -1) sw = getSpriteWidth(imgId);
            if (sh == -1) sh = getSpriteHeight(imgId);
            drawRegionClipped(g, imgId, x, y, sx, sy, sw, sh, flags);
        } else {
            // Plain ids bypass clipping and flags and are drawn whole, with anchor 0 standing for
            // top-left.
            g.drawImage(GameResources.images[id], x, y, 0);
        }
    }

    /**
     * Same as drawSprite except that the caller's flags replace the row's, and plain ids also go
     * through drawRegionClipped as a full-image region so the flip still applies.
     */
    public static void drawSpriteEx(Graphics g, int id, int x, int y, int flags) {
        if (id < 0) return;
        if (id >= 35) {
            int sub = id - 35;
            int imgId = GameResources.spriteRects[sub][0];
            int sx = GameResources.spriteRects[sub][1];
            int sy = GameResources.spriteRects[sub][2];
            int sw = GameResources.spriteRects[sub][3];
            int sh = GameResources.spriteRects[sub][4];
            if (GameResources.spriteRects[sub].length >= 7)
                x -= GameResources.spriteRects[sub][6];
            if (GameResources.spriteRects[sub].length >= 8)
                y -= GameResources.spriteRects[sub][7];
            if (sw == -1) sw = getSpriteWidth(imgId);
            if (sh == -1) sh = getSpriteHeight(imgId);
            drawRegionClipped(g, imgId, x, y, sx, sy, sw, sh, flags);
        } else {
            drawRegionClipped(g, id, x, y, 0, 0, getSpriteWidth(id), getSpriteHeight(id), flags);
        }
    }

    /**
     * An explicit width in the row is returned without touching the image; otherwise the image
     * must already be loaded.
     */
    public static int getSpriteWidth(int id) {
        if (id < 0) return 0;
        int imgIndex = id;
        if (id >= 35) {
            imgIndex = GameResources.spriteRects[id - 35][0];
            if (GameResources.spriteRects[id - 35][3] != -1)
                return GameResources.spriteRects[id - 35][3];
        }
        return GameResources.images[imgIndex].getWidth();
    }

    public static int getSpriteHeight(int id) {
        if (id < 0) return 0;
        int imgIndex = id;
        if (id >= 35) {
            imgIndex = GameResources.spriteRects[id - 35][0];
            if (GameResources.spriteRects[id - 35][4] != -1)
                return GameResources.spriteRects[id - 35][4];
        }
        return GameResources.images[imgIndex].getHeight();
    }

    private static void drawRegionClipped(Graphics g, int id, int x, int y, int sx, int sy, int sw, int sh, int flags) {
        if (id >= 35)
            id = GameResources.spriteRects[id - 35][0];

        // Skips drawing when the destination rectangle lies wholly outside the clip: with clip x 0
        // and width 240 and a width of 16, any x up to -16 or from 240 on draws nothing.
        if (x <= g.getClipX() - sw || y <= g.getClipY() - sh ||
            x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight())
            return;

        int imgW = getSpriteWidth(id);
        int imgH = getSpriteHeight(id);

        // A source region lying entirely outside the image draws nothing.
        if (sx >= imgW || sy >= imgH || sx + sw <= 0 || sy + sh <= 0)
            return;

        // Clamp the source region to the image bounds
        if (sx < 0) { sw += sx; sx = 0; }
        if (sy < 0) { sh += sy; sy = 0; }
        // Trims the region to the image, so imgW 64, sx 56 and sw 16 leave sw 8.
        if (sx + sw > imgW) sw = imgW - sx;
        if (sy + sh > imgH) sh = imgH - sy;

        // Bit 1 (mirror) wins over bit 2, and TRANS_MIRROR_ROT180 amounts to a vertical flip.
        if ((flags & 1) != 0) {
            g.drawRegion(GameResources.images[id], sx, sy, sw, sh, Sprite.TRANS_MIRROR, x, y, 0);
        } else if ((flags & 2) != 0) {
            g.drawRegion(GameResources.images[id], sx, sy, sw, sh, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        } else {
            g.drawRegion(GameResources.images[id], sx, sy, sw, sh, Sprite.TRANS_NONE, x, y, 0);
        }
    }

    public static void loadData(int id) {
        // Cached after the first call, so later calls for the same id neither reopen nor reread
        // the resource.
        if (GameResources.soundData[id] == null) {
            int size = openResource(id);
            byte[] buf = new byte[size];
            readChunk(buf, 0, size);
            closeStream();
            GameResources.soundData[id] = buf;
        }
    }

    public static void stopMusic() {
        // Resets the track marker to -1 and clears looping first; exceptions from stopping are
        // swallowed, and the player reference is dropped afterwards whether or not the close
        // succeeded.
        GameCanvas.activeTrack = -1;
        GameCanvas.looping = false;
        if (GameCanvas.player != null) {
            try {
                GameCanvas.player.stop();
                GameCanvas.player.deallocate();
                GameCanvas.player.close();
            } catch (Exception _ex) {}
        }
        if (Game.secondaryPlayer != null) {
            try {
                Game.secondaryPlayer.stop();
                Game.secondaryPlayer.close();
                Game.secondaryPlayer = null;
            } catch (Exception _ex) {}
        }
        GameCanvas.player = null;
    }

    public static void playMusic(int id, boolean loop) {
        // Nothing plays while sound is off.
        if (!GameResources.soundOn) return;
        // Any current player is stopped and dropped first, so startMusic can build a fresh one for
        // the new track.
        if (GameCanvas.player != null)
            stopMusic();
        startMusic(id, loop);
    }

    public static boolean isMusicPlaying() {
        // Reports true only while the player is in the STARTED state.
        if (GameCanvas.player != null)
            return GameCanvas.player.getState() == Player.STARTED;
        return false;
    }

    private static void startMusic(int id, boolean loop) {
        try {
            // A player that is not closed yet is stopped and released before reuse.
            if (GameCanvas.player != null && GameCanvas.player.getState() != Player.CLOSED) {
                GameCanvas.player.stop();
                GameCanvas.player.deallocate();
                GameCanvas.player.close();
            }
        } catch (Exception _ex) {}
        byte[] soundBytes = GameResources.soundData[id];
        try {
            if (GameCanvas.player == null) {
                // Builds a MIDI player over the cached bytes and registers the canvas to receive
                // its events.
                GameCanvas.player = Manager.createPlayer(new ByteArrayInputStream(soundBytes), "audio/midi");
                GameCanvas.player.addPlayerListener(GameCanvas.instance);
            }
        } catch (Exception _ex) {}
        // A track with no sound data, or a player that could not be made, leaves the game silent.
        if (GameCanvas.player == null)
            return;
        GameCanvas.activeTrack = id;
        // The loop count is set before prefetch and start, since MMAPI does not accept it on a
        // started player; -1 repeats forever and 1 plays once.
        if (loop)
            GameCanvas.player.setLoopCount(-1);
        else
            GameCanvas.player.setLoopCount(1);
        try {
            GameCanvas.player.prefetch();
            GameCanvas.player.start();
        } catch (Exception e) {
            // On a start failure the message goes to Game.errorMessage, and activeTrack keeps the
            // id.
            Game.errorMessage = e.getMessage();
        }
    }

    public static void vibrate(int duration) {
        // Any running vibration is cancelled first, because vibrate(0) stops it; the duration is
        // in milliseconds.
        cancelVibrate();
        try {
            Display.getDisplay(GameCanvas.game).vibrate(duration);
        } catch (Exception _ex) {}
    }

    private static void cancelVibrate() {
        try {
            Display.getDisplay(GameCanvas.game).vibrate(0);
        } catch (Exception _ex) {}
    }
}
