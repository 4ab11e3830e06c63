/*
 * Plays a two-player online battle in which the phone sits at seat 0 of table 1 and the test plays
 * ann at seat 1. The test posts ann's moves with annFires and polls with query. battleStarts
 * agrees on both sides and waits for token 0, the phone's turn. After that the test alternates a
 * phone shot, ann's shot and an idle timeout, all on ground flattened by BattleTest.flatten. It
 * ends with a finished game and both ways of leaving mid-battle.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import tankserver.GameServer;
import unnamed.Bullet;
import unnamed.Sprite;

/**
 * 联网对战: 手机坐 0 号位, ann (测试) 坐 1 号位
 */
public class OnlineBattleTest
{

    /**
     * Server port, copied from TableTest after it logs the phone on.
     */
    private static int port;

    private static String query()
    {
        return Phone.post(port, "cmd:query;user:ann;tablenum:1;mypos:1;");
    }

    /** Polls as ann until a reply starts with this. */
    private static String annGets(String start)
    {
        // A one-element array lets the lambda keep the reply that matched.
        String[] reply = new String[1];
        Phone.waitFor(() -> (reply[0] = query()).startsWith(start), 10000);
        return reply[0];
    }

    private static int turn()
    {
        return (Integer) Phone.get(Phone.canvas, "currentTank");
    }

    private static void battleStarts()
    {
        // Key -7 is the phone agreeing to start, the same key that TableTest sees set
        // playerReady[0].
        Phone.key(-7);
        Phone.post(port, "cmd:AgreeStart;user:ann;tablenum:1;mypos:1;");
        Phone.waitFor(() -> TableTest.state() == 6, 8000);
        annGets("cmd:GameStarted;token:0;");
    }

    /** Ann's shot from her tank at x 150, 135 degrees; on flat ground 91 and 96 land on the phone's tank. */
    private static void annFires(int power, String propType)
    {
        // mytanky 116 is the tank's y on flattened ground; proptype packs the wind's sign, prop
        // type + 1 and the wind's size, the same rule checked on the phone's own move.
        Phone.post(port, "cmd:battle;user:ann;tablenum:1;mypos:1;mytankx:150;mytanky:116;tankangle:135;tankpower:" + power + ";makeprop:true;proptype:" + propType
                + ";propx:60;propindex:2;");
    }

    @Test
    public void turnsSentAndReplayedTimeoutPassEndAndLeaving() throws Exception
    {
        TableTest.guestInTheLobby();
        port = TableTest.port;
        TableTest.createTable("war", 0);
        Phone.post(port, "cmd:Join;user:ann;tablename:war;");
        TableTest.waitingWith("过客1", "ann");
        battleStarts();
        Bullet[] tanks = (Bullet[]) Phone.get(Phone.canvas, "tanks");

        // 手机开炮: 发给服务器, ann 收到同样的一步, 带着道具和风
        Phone.access().keyPressed(53);
        Phone.waitFor(() -> (Boolean) Phone.get(Phone.canvas, "charging"), 2000);
        Phone.set(Phone.canvas, "power", 41);
        int wind = (Integer) Phone.get(Phone.canvas, "windSpeed");
        Phone.access().keyReleased(53);
        Map<String, String> move = GameServer.parse(annGets("cmd:battle;"));
        assertEquals("0", move.get("token"));
        assertEquals("20", move.get("bottletankx"));
        assertEquals("45", move.get("bottletankangle"));
        // Charging can step past 41 before the release, so only a lower bound holds.
        assertTrue(Integer.parseInt(move.get("bottletankpower")) >= 41);
        assertEquals("true", move.get("makeprop"));
        Sprite prop = BattleTest.props()[Integer.parseInt(move.get("propindex"))];
        // Example: wind -3 and prop type 1 give "-" + 2 + 3, which is "-23".
        assertEquals((wind < 0 ? "-" : "") + (prop.type + 1) + Math.abs(wind), move.get("proptype"));
        assertEquals(String.valueOf(prop.x), move.get("propx"));
        Phone.waitFor(() -> turn() == 1, 5000);

        // ann 开炮, 力量正好是蓄力的一步 (5 的倍数): 手机照着重放, 打中自己的坦克; 道具和风也照搬
        BattleTest.flatten(false);
        annFires(95, "-21");
        // ann's 95 shot does 190 damage, so 500 - 190 = 310 and her score is 190; by the proptype
        // rule, "-21" means wind -1 and prop type 1.
        Phone.waitFor(() -> tanks[0].health == 310, 10000);
        assertEquals(190, tanks[1].score);
        assertEquals(-1, Phone.get(Phone.canvas, "opponentWind"));
        assertEquals(1, BattleTest.props()[2].type);
        assertEquals(60, BattleTest.props()[2].x);
        Phone.waitFor(() -> turn() == 0, 10000);

        // 60 秒不动: 以力量 0 让出这一轮; 其间每次查询回来的 GameStarted 不重新计时
        Phone.set(Phone.canvas, "lastRequestTime", System.currentTimeMillis() - 61000);
        // Setting turnStartTime 50 s back leaves about 10 s of the 60 s turn, well inside the 20 s
        // wait that follows.
        Phone.set(Phone.canvas, "turnStartTime", System.currentTimeMillis() - 50000);
        Phone.waitFor(() -> turn() == 1, 20000);
        assertTrue(query().matches("cmd:battle;token:0;bottletankx:20;.*;bottletankpower:0;.*"));

        // ann 打掉手机的坦克: 手机报总分, 结果画面, 按键回等待室
        tanks[0].health = 100;
        BattleTest.flatten(false);
        // With 100 health the phone's tank does not survive the 91 hit, and the game ends at
        // gameState 11.
        annFires(91, "10");
        Phone.waitFor(() -> TableTest.state() == 11, 15000);
        // ann reports both seats' totals, the phone's taken from its tank score; after the key,
        // the phone returns to gameState 5 once playerScores shows 380.
        Phone.post(port, "cmd:updatascore;user:ann;passwd:a;tablenum:1;mypos:1;player0totalscore:" + tanks[0].score + ";player1totalscore:380;");
        Phone.key(53);
        Phone.waitFor(() -> ((int[]) Phone.get(Phone.canvas, "playerScores"))[1] == 380 && TableTest.state() == 5, 8000);
        assertTrue(Phone.post(port, "cmd:gettop10;user:ann;toptype:0;").contains("message:1. ann  380\n"));

        // ann 在战斗中逃跑: 手机被告知, 回到等待室
        battleStarts();
        Phone.post(port, "cmd:QuitTable;user:ann;tablenum:1;mypos:1;");
        Phone.waitFor(() -> "提示".equals(Phone.title()), 8000);
        assertEquals("对手已经逃跑!", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        assertEquals(5, TableTest.state());
        Phone.command("确定");
        Phone.waitFor(() -> Phone.current() == Phone.canvas, 3000);

        // 手机在战斗中退出: 退桌并注销, ann 被告知
        Phone.post(port, "cmd:Join;user:ann;tablename:war;");
        TableTest.waitingWith("过客1", "ann");
        battleStarts();
        Phone.key(-6);
        Phone.shows("提示");
        Phone.command("确定");
        Phone.shows("主菜单");
        // ann's poll reports the interruption, and the server then answers 过客1 with OverTime.
        annGets("cmd:GameInterrupted;");
        Phone.waitFor(() -> Phone.post(port, "cmd:seeonlineuser;user:过客1;").equals("cmd:OverTime;"), 3000);
    }
}
