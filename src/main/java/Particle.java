/*
 * A short-lived moving particle drawn either as a solid square of one colour and size (kind 0,
 * first constructor) or as an animated frame sequence (kind 1, second constructor). update ages
 * it, moves it by velocity per 1000 units of deltaTime and kills it at its lifetime. draw renders
 * it relative to a camera offset. applyGravity is separate, so callers choose which particles
 * fall.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle
{
	private int color;

	private int size;

	private byte frameIndex;

	private int[] frames;

	public byte kind;

	private float posX;

	private float posY;

	private float velX;

	private float velY;

	private int age;

	private int lifetime;

	public boolean alive;

	private static int gravity = 250;

	public Particle(float posX, float posY, float velX, float velY, int lifetime, int color, int size)
	{
		alive = true;
		kind = 0;
		this.posX = posX;
		this.posY = posY;
		this.velX = velX;
		this.velY = velY;
		this.lifetime = lifetime;
		this.color = color;
		this.size = size;
	}

	public Particle(float posX, float posY, float velX, float velY, int lifetime, int[] frames)
	{
		alive = true;
		kind = 1;
		this.posX = posX;
		this.posY = posY;
		this.velX = velX;
		this.velY = velY;
		this.lifetime = lifetime;
		this.frames = frames;
	}

	public final void update(int deltaTime)
	{
		if (!alive)
			return;

		age += deltaTime;

		if (age >= lifetime)
		{
			alive = false;
			return;
		}

		posX += velX * deltaTime / 1000.0F;
		posY += velY * deltaTime / 1000.0F;

		if (kind == 1)
			frameIndex = (byte)(age * frames.length / lifetime);
	}

	public final void draw(Graphics g, int offsetX, int offsetY)
	{
		if (!alive)
			return;

		if (kind == 0)
		{
			g.setColor(color);
			// Adding 0.5 rounds the position, and subtracting size >> 1 centres the square on it,
			// for example shifting by 2 when size is 5.
			g.fillRect((int)(posX + 0.5F) - offsetX - (size >> 1), (int)(posY + 0.5F) - offsetY - (size >> 1), size, size);
		}

		else
			Game.drawFrame(g, frames[frameIndex], (int)(posX + 0.5F) - offsetX - (size >> 1), (int)(posY + 0.5F) - offsetY - (size >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void applyGravity(int deltaTime)
	{
		// gravity is in velocity units per 1000 time units, for example deltaTime 40 adds 10 to
		// velY.
		velY += gravity * deltaTime / 1000.0F;
	}
}
