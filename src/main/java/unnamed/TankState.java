/*
 * Plain holder for a tank's position, angle and alive flag.
 */
package unnamed;

/**
 * 坦克的状态属性
 */
public final class TankState
{

    public int tankX;
    public int tankY;
    public int angle;
    public boolean alive;
}
