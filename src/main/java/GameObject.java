/*
 * Base for drawable objects with a float position and a visibility flag; subclasses define hit
 * testing and painting, while updateParts and paintParts step and draw the optional parts array
 * and do nothing while it is null.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    public float x, y;
    public boolean visible = true;
    public Particle[] parts = null;

    public abstract boolean intersects(int x, int y, int w, int h);
    public abstract void paint(Graphics g, int x, int y);

    public final void updateParts(int elapsed) {
        if (parts == null) return;
        for (int i = 0; i < parts.length; i++)
            parts[i].update(elapsed);
    }

    public final void paintParts(Graphics g, int x, int y) {
        if (parts == null) return;
        for (int i = 0; i < parts.length; i++)
            parts[i].draw(g, x, y);
    }
}
