package unnamed;

public final class Bullet
{

	/**
	 * direction, speed and size are stored in velocityX, velocityY and angle. The remaining fields
	 * start at fixed values.
	 */
	public Bullet(int x, int y, int direction, int speed, int size)
	{
		groundLimit = 180;
		timer = 0;
		maxX = 500;
		maxY = 500;
		width = 350;
		baseAttack = 350;
		range = 160;
		target = -1;
		posX = x;
		posY = y;
		velocityX = direction;
		velocityY = speed;
		angle = size;
		alive = true;
	}

	/**
	 * Offset by half of velocityX plus a tenth of cosDeg(angle).
	 */
	public final int getCenterX()
	{
		return posX + velocityX / 2 + TankGameCanvas.cosDeg(angle) / 10;
	}

	public final int getCenterY()
	{
		return posY - TankGameCanvas.sinDeg(angle) / 10;
	}

	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int radius;
	public int power;
	public boolean alive;
	public int state;
	public int groundLimit;
	public int timer;
	public int maxX;
	public int maxY;
	public int width;
	public int baseAttack;
	public int range;
	public int target;
	public int angle;
}
