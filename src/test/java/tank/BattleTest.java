/*
 * Drives single-player battles on one MIDlet started for the whole class. enterBattle picks tank
 * and map on the 游戏设置 form, waits for the canvas in gameState 2 and pins playerPos to 0. flatten
 * rewrites the live TerrainMap and canvas fields so shots land where expected, and fire charges
 * with key 53 and waits for the turn to pass. Because every test shares that MIDlet,
 * leaveTheBattle must bring each one back to 主菜单 before the next runs.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Bullet;
import unnamed.Sprite;
import unnamed.TerrainMap;

/**
 * 单机战斗: 玩家固定为左边的 0 号坦克; 规则测试先把地面压平, 去掉树和道具, 风速为 0,
 * 弹道便可算出: 0 号坦克 45 度, 力量 95 打中 150 处的敌人, 60 落地在 95 处, 50 打中 0 号树, 5 打中自己。
 */
public class BattleTest
{

    private static Bullet[] tanks;

    @BeforeClass
    public static void startAtTheMainMenu()
    {
        Phone.toMainMenu("memory");
    }

    private static void enterBattle(int tank, int map)
    {
        // Item 0 of the main menu opens the settings form; its first ChoiceGroup sets tankType and
        // the second mapIndex, as the first test checks.
        Phone.choose(0);
        Phone.shows("游戏设置");
        Form setup = (Form) Phone.current();
        ((ChoiceGroup) setup.get(0)).setSelectedIndex(tank, true);
        ((ChoiceGroup) setup.get(1)).setSelectedIndex(map, true);
        Phone.command("进入战场");
        Phone.waitFor(() -> Phone.current() == Phone.canvas && state() == 2, 3000);
        Phone.set(Phone.canvas, "playerPos", 0);
        tanks = (Bullet[]) Phone.get(Phone.canvas, "tanks");
    }

    /** Flat ground at 130, no trees, no props, no wind. */
    static void flatten(boolean keepTrees)
    {
        Phone.set(Phone.canvas, "newTurn", true);
        for (Sprite prop : props())
        {
            prop.active = false;
        }
        Phone.set(Phone.canvas, "windSpeed", 0);
        // A tank stands at height - 14 (see the first test), so 130 in every column gives the flat
        // ground the class comment's shot ranges assume.
        Arrays.fill(TerrainMap.current.columnHeights, 130);
        for (int[][] tree : TerrainMap.current.fillGrid)
        {
            for (int[] column : tree)
            {
                Arrays.fill(column, keepTrees ? 1 : 0);
            }
        }
        Bullet[] tanks = (Bullet[]) Phone.get(Phone.canvas, "tanks");
        // Both tanks settle onto the new ground at 130 - 14 = 116 before any shot.
        Phone.waitFor(() -> tanks[0].posY == 116 && tanks[1].posY == 116, 2000);
    }

    static Sprite[] props()
    {
        return (Sprite[]) Phone.get(Phone.canvas, "props");
    }

    private static int state()
    {
        return (Integer) Phone.get(Phone.canvas, "gameState");
    }

    private static int turn()
    {
        return (Integer) Phone.get(Phone.canvas, "currentTank");
    }

    /** Holds 5, charges to about this power, releases it, and waits for the shot to pass the turn. */
    private static void fire(int power)
    {
        Phone.access().keyPressed(53);
        Phone.waitFor(() -> (Boolean) Phone.get(Phone.canvas, "charging"), 2000);
        // Power is overwritten only after charging has begun; charging can still step before the
        // release, so the shot is only about this power.
        Phone.set(Phone.canvas, "power", power);
        Phone.access().keyReleased(53);
        // Every shot here, including one that leaves the screen, hands the turn to tank 1, so
        // currentTank 1 marks the end of the shot.
        Phone.waitFor(() -> turn() == 1, 5000);
    }

    @After
    public void leaveTheBattle()
    {
        if (Phone.current() == Phone.canvas)
        {
            Phone.key(-6);
            Phone.shows("提示");
            Phone.command("确定");
        }
        Phone.shows("主菜单");
    }

    @Test
    public void battleStartsWithTanksStandingStill()
    {
        enterBattle(1, 3);
        assertEquals(3, Phone.get(Phone.canvas, "mapIndex"));
        assertEquals(1, Phone.get(Phone.canvas, "tankType"));
        int frame = (Integer) Phone.get(Phone.canvas, "frameCount");
        Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas, "frameCount") > frame + 5, 2000);
        assertEquals(20, tanks[0].posX);
        assertEquals(45, tanks[0].angle);
        assertEquals(150, tanks[1].posX);
        assertEquals(135, tanks[1].angle);
        assertEquals(TerrainMap.current.columnHeights[30] - 14, tanks[0].posY);
        // 炮管从坦克顶部中间伸出
        assertEquals(20 + 10 + 7, tanks[0].getCenterX());
        assertEquals(tanks[0].posY - 7, tanks[0].getCenterY());
    }

    @Test
    public void shotThatHitsLowersTheTargetAndRaisesTheScoreThenTheComputerFires()
    {
        enterBattle(0, 0);
        flatten(false);
        fire(95);
        // The 95 shot does 350 - 160 = 190 damage: tank 1 drops from 500 to 310, and tank 0's
        // score rises by the same 190.
        assertEquals(500 - (350 - 160), tanks[1].health);
        assertEquals(350 - 160, tanks[0].score);
        assertEquals(500, tanks[0].health);
        // 电脑移动、瞄准、蓄力、开炮, 然后轮回玩家
        Phone.waitFor(() -> ((Sprite) Phone.get(Phone.canvas, "shell")).active, 10000);
        Phone.waitFor(() -> turn() == 0, 5000);
        assertTrue(Math.abs(tanks[1].angle - TerrainMap.current.aiTankAngle[1]) <= 15);
    }

    @Test
    public void destroyedTankLeadsToTheResultThenAKeyToTheMainMenu()
    {
        enterBattle(0, 0);
        flatten(false);
        // 100 health is below the 190 damage of a 95 hit, so the hit destroys tank 1.
        tanks[1].health = 100;
        fire(95);
        // gameState 9 holds the result; one key 53 then leads to the main menu at state 4, the
        // state StartTest reads there.
        Phone.waitFor(() -> state() == 9, 5000);
        assertFalse(tanks[1].alive);
        Phone.key(53);
        Phone.shows("主菜单");
        assertEquals(4, state());
    }

    @Test
    public void leavingAsksFirstCancelStaysOkLeaves()
    {
        enterBattle(0, 1);
        Phone.key(-6);
        Phone.shows("提示");
        Phone.command("取消");
        Phone.waitFor(() -> Phone.current() == Phone.canvas, 3000);
        assertEquals(2, state());
        Phone.key(-6);
        Phone.shows("提示");
        Phone.command("确定");
        Phone.shows("主菜单");
    }

    @Test
    public void groundTreeSelfAndOffScreenShots()
    {
        enterBattle(0, 0);
        flatten(true);
        // 打中树: 被打中的格子和周围的格子被打掉
        fire(50);
        // flatten(true) set every cell to 1, so each 0 left in tree 0 is a cleared cell; the hit
        // cell and its neighbours give at most 9.
        int cleared = 0;
        for (int[] column : TerrainMap.current.fillGrid[0])
        {
            for (int cell : column)
            {
                cleared += 1 - cell;
            }
        }
        assertTrue(cleared >= 4 && cleared <= 9);
        assertEquals(500, tanks[1].health);

        // The last shot passed the turn to tank 1; setting it back to 0 lets the player fire again
        // without waiting for the computer.
        Phone.set(Phone.canvas, "currentTank", 0);
        flatten(false);
        // 落地: 弹坑
        fire(60);
        // A crater makes heights larger: column 97, near the landing at x 95, sinks by at least 5,
        // while column 80 stays at 130.
        assertTrue(TerrainMap.current.columnHeights[97] >= 135);
        assertEquals(130, TerrainMap.current.columnHeights[80]);

        Phone.set(Phone.canvas, "currentTank", 0);
        flatten(false);
        // 打中自己: 扣 50 血和 50 分
        fire(5);
        assertEquals(450, tanks[0].health);
        assertEquals(-50, tanks[0].score);

        Phone.set(Phone.canvas, "currentTank", 0);
        flatten(false);
        // 飞出屏幕: 没有伤害, 也轮到对方
        fire(128);
        assertEquals(450, tanks[0].health);
        assertEquals(500, tanks[1].health);
    }

    @Test
    public void propSlotWhoseEveryXOverlapsATankStaysEmptyAndTheGameGoesOn()
    {
        enterBattle(0, 0);
        flatten(false);
        // 0 号格的道具 x 在 30..47, 每一个都压在 46 处的坦克上
        tanks[0].posX = 46;
        // More than five frames run with newTurn false; slot 0 must stay inactive while frameCount
        // keeps growing, showing the game goes on.
        Phone.set(Phone.canvas, "newTurn", false);
        int frame = (Integer) Phone.get(Phone.canvas, "frameCount");
        Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas, "frameCount") > frame + 5, 2000);
        assertFalse(props()[0].active);
    }

    @Test
    public void propsDoubleTheAttackAndRepair()
    {
        enterBattle(0, 0);
        flatten(false);
        Sprite prop = props()[0];
        prop.type = 0;
        prop.x = 90;
        prop.y = 115;
        prop.active = true;
        fire(60);
        // Touching the prop deactivates it and raises tank 0's attack to 700.
        assertFalse(prop.active);
        assertEquals(700, tanks[0].attack);

        Phone.set(Phone.canvas, "currentTank", 0);
        flatten(false);
        tanks[0].health = 100;
        // Type 1 on the same spot repairs: 100 health rises to 400.
        prop.type = 1;
        prop.active = true;
        fire(60);
        assertEquals(400, tanks[0].health);
    }
}
