package unnamed;

public final class Bullet
{

	/**
	 * The tank's width, height and barrel angle are stored as given. The remaining fields start at
	 * fixed values.
	 */
	public Bullet(int x, int y, int tankWidth, int tankHeight, int barrelAngle)
	{
		maxAngle = 180;
		minAngle = 0;
		health = 500;
		maxHealth = 500;
		attack = 350;
		baseAttack = 350;
		defense = 160;
		propBonus = -1;
		posX = x;
		posY = y;
		width = tankWidth;
		height = tankHeight;
		angle = barrelAngle;
		alive = true;
	}

	/**
	 * The barrel's end: the tank's top centre, half of width across, plus a tenth of cosDeg(angle).
	 */
	public final int getCenterX()
	{
		return posX + width / 2 + TankGameCanvas.cosDeg(angle) / 10;
	}

	public final int getCenterY()
	{
		return posY - TankGameCanvas.sinDeg(angle) / 10;
	}

	public int posX;
	public int posY;
	public int velocityX;
	public int angleSpeed;
	public int width;
	public int height;
	public boolean alive;
	public int score;
	public int maxAngle;
	public int minAngle;
	public int health;
	public int maxHealth;
	public int attack;
	public int baseAttack;
	public int defense;
	public int propBonus;
	public int angle;
}
