/*
 * A map cell that carries lightened copies of two sprite regions: a shadow and a frame picked from
 * Game.towerSprites by level, direction and frame. Constructing one decrements Game.remaining, and
 * intersects then answers true for any rectangle only while Game.phase is 2 and remaining has
 * reached 0. paint draws the shadow except for type 8, then the image shifted by the frameOffsetX
 * and frameOffsetY tables; moveTo keeps this class's grid fields in step with MapCell's.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapObject extends MapCell {

    public Image image;
    public Image shadowImage;
    /**
     * These hide MapCell's gridX and gridY, so moveTo writes both pairs.
     */
    public byte gridX, gridY;

    public MapObject(byte type, byte level, byte gridCol, byte gridRow) {
        super(type, level, gridCol, gridRow);
        shadowImage = lightenImage(Game.shadowSprite);
        // The frame index is direction*2 + frame, so direction 2 and frame 1 select entry 5.
        image = lightenImage(Game.towerSprites[level][(direction << 1) + frame]);
        Game.remaining--;
        gridX = gridCol;
        gridY = gridRow;
    }

    public final boolean intersects(int x, int y, int width, int height) {
        return Game.phase == 2 && Game.remaining == 0;
    }

    public final void paint(Graphics g, int x, int y) {
        if (type != 8)
            g.drawImage(shadowImage, (int)this.x - x, (int)this.y + 16 - y, Graphics.HCENTER | Graphics.BOTTOM);
        // The image is centred, raised by half the shadow sprite's height, and offset by entry
        // direction + frame*8, so direction 3 and frame 1 read entry 11.
        g.drawImage(
            image,
            (int)this.x - x + frameOffsetX[stateIndex][direction + (frame << 3)],
            (int)this.y + 16 - y - (GameUtils.getSpriteHeight(Game.shadowSprite) >> 1) + frameOffsetY[stateIndex][direction + (frame << 3)],
            Graphics.HCENTER | Graphics.VCENTER
        );
    }

    public final boolean moveTo(int newCol, int newRow) {
        // Returns false with nothing changed when the cell is the same; otherwise the object moves
        // to the centre of the new cell, so column 3 gives x 112.
        if (newCol == gridX && newRow == gridY)
            return false;
        super.gridX = (byte)newCol;
        super.gridY = (byte)newRow;
        x = super.gridX * 32 + 16;
        y = super.gridY * 32 + 16;
        gridX = super.gridX;
        gridY = super.gridY;
        return true;
    }

    /**
     * Copies the region's pixels out of its source image, starting at the row's source x and y, so
     * spriteId must be 35 or more and the source image must be loaded; the new image keeps the
     * alpha channel.
     */
    private static Image lightenImage(int spriteId) {
        int[] pixels = new int[GameUtils.getSpriteHeight(spriteId) * GameUtils.getSpriteWidth(spriteId)];
        GameResources.images[GameResources.spriteRects[spriteId - 35][0]].getRGB(
            pixels, 0,
            GameUtils.getSpriteWidth(spriteId),
            GameResources.spriteRects[spriteId - 35][1],
            GameResources.spriteRects[spriteId - 35][2],
            GameUtils.getSpriteWidth(spriteId),
            GameUtils.getSpriteHeight(spriteId)
        );
        // Move each colour channel halfway towards white, keeping alpha
        for (int i = 0; i < pixels.length; i++) {
            int r = pixels[i] & 0xFF0000;
            int g = pixels[i] & 0xFF00;
            int b = pixels[i] & 0xFF;
            // Each channel becomes c + (max - c) / 2, so 0x40 in blue becomes 0x40 + 0x5F = 0x9F;
            // subtraction binds tighter than the shift, the mask drops the bit shifted out into the
            // next channel, and the alpha byte is copied unchanged.
            pixels[i] = (pixels[i] & 0xFF000000) | (0xFF0000 - r >> 1 & 0xFF0000) + r | (0xFF00 - g >> 1 & 0xFF00) + g | (0xFF - b >> 1) + b;
        }
        return Image.createRGBImage(pixels, GameUtils.getSpriteWidth(spriteId), GameUtils.getSpriteHeight(spriteId), true);
    }
}
