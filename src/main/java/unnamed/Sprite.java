package unnamed;

/**
 * 云、炮弹和道具共用的活动对象
 */
public final class Sprite
{

    public int x;
    public int y;
    public int width;
    public int height;
    public int vx;
    public int vy;
    public int type;
    public int power;
    /**
     * Frames since the shell was fired; updateShell computes the flight from it.
     */
    public int ticks;
    public boolean active;

    public Sprite(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * 炮弹飞行结束后清零, 下一发从头开始计时
     */
    public final void reset()
    {
        ticks = 0;
        power = 0;
    }
}
