package unnamed;

public final class Bullet
{

	/**
	 * The tank's width and height are stored in radius and power, its barrel's angle in angle.
	 * The remaining fields start at fixed values.
	 */
	public Bullet(int x, int y, int tankWidth, int tankHeight, int barrelAngle)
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
		radius = tankWidth;
		power = tankHeight;
		angle = barrelAngle;
		alive = true;
	}

	/**
	 * The barrel's end: the tank's top centre, half of radius across, plus a tenth of cosDeg(angle).
	 */
	public final int getCenterX()
	{
		return posX + radius / 2 + TankGameCanvas.cosDeg(angle) / 10;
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
