/*
 * Plain holder for one shot's start point, power and active flag.
 */
package unnamed;

/**
 * 子弹的状态属性类
 */
public final class ShotState
{

    public int startX;
    public int startY;
    public int power;
    public boolean active;
}
