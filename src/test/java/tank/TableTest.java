/*
 * Drives the phone's table screens in one test, with the test posting as ann and bob. Its static
 * helpers also set up OnlineBattleTest: guestInTheLobby stores port, createTable waits for the
 * waiting room, and waitingWith waits for the seated names.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * 战场: 建立, 加入, 等待室; 另一部手机 ann 由测试直接向服务器替身发请求
 */
public class TableTest
{

    static int port;

    static void guestInTheLobby()
    {
        port = Phone.guestInTheLobby().getAddress().getPort();
    }

    static void createTable(String name, int map)
    {
        Phone.command("新建战场");
        Phone.shows("新建战场");
        Phone.type(name);
        ((ChoiceGroup) ((Form) Phone.current()).get(2)).setSelectedIndex(map, true);
        Phone.command("进入");
        Phone.waitFor(() -> state() == 5 && Phone.current() == Phone.canvas, 3000);
    }

    static int state()
    {
        return (Integer) Phone.get(Phone.canvas, "gameState");
    }

    /** Waits for the waiting room's poll to show these two players. */
    static void waitingWith(String player0, String player1)
    {
        // playerNames is in seat order, so the order of the two names says who sits at seat 0.
        Phone.waitFor(() -> state() == 5 && Phone.current() == Phone.canvas
                && java.util.Arrays.equals((String[]) Phone.get(Phone.canvas, "playerNames"), new String[] { player0, player1 }), 8000);
    }

    @Test
    public void createJoinWaitAgreeAndLeave() throws Exception
    {
        guestInTheLobby();
        List lobby = (List) Phone.current();
        Phone.command("进入战场");
        Phone.alerts("没有可用战场!");

        // 大厅每 5 秒刷新桌子列表; 填表时不被拉回大厅
        Phone.post(port, "cmd:createtable;user:ann;tablename:t1;tankindex:0;mapindex:1;");
        Phone.command("新建战场");
        Phone.shows("新建战场");
        // While the 新建战场 form is shown, the lobby List behind it refreshes to ann's table; the
        // form stays current, as the typing below needs.
        Phone.waitFor(() -> lobby.size() == 1, 8000);
        assertEquals("t1(ann)", lobby.getString(0));
        Phone.type("");
        Phone.command("进入");
        Phone.alerts("战场名字不能为空!");
        Phone.type("t1");
        Phone.command("进入");
        Phone.alerts("建立战场失败！这个战场已经存在");
        Phone.back("游戏大厅");

        // 列表还没刷新时 bob 先坐满: 加入失败; bob 走后再加入 ann 的战场, 然后离开
        Phone.post(port, "cmd:notmemlogon;user:bob;passwd:a;");
        // bob takes seat 1 of t1 before the phone's list refreshes, so the phone's join fails.
        Phone.post(port, "cmd:Join;user:bob;tablename:t1;");
        Phone.choose(0, "进入战场");
        Phone.alerts("加入战场失败！");
        Phone.post(port, "cmd:QuitTable;user:bob;tablenum:1;mypos:1;");
        Phone.choose(0, "进入战场");
        waitingWith("ann", "过客1");
        // Joining takes the map of ann's table, mapindex 1.
        assertEquals(1, Phone.get(Phone.canvas, "mapIndex"));
        Phone.key(-6);
        Phone.shows("游戏大厅");
        // Key -6 in the waiting room leads back to the lobby at gameState 7.
        assertEquals(7, state());
        Phone.post(port, "cmd:QuitTable;user:ann;tablenum:1;mypos:0;");

        // 自己建战场, ann 加入, 双方同意开始
        createTable("mine", 2);
        assertTrue(Phone.post(port, "cmd:searchunfulltable;user:ann;").contains("strarr:mine(过客1)|;"));
        // The phone's table is number 2, after ann's t1, and ann gets seat 1.
        assertEquals("cmd:Join;result:ok;tablename:mine;tablenum:2;playerpos:1;", Phone.post(port, "cmd:Join;user:ann;tablename:mine;"));
        waitingWith("过客1", "ann");
        Phone.key(-7);
        // Key -7 marks seat 0 ready, and the server's WaitingForPlayers reply then shows
        // player0agreestart true.
        Phone.waitFor(() -> ((boolean[]) Phone.get(Phone.canvas, "playerReady"))[0], 8000);
        assertEquals("cmd:WaitingForPlayers;mapindex:2;player0name:过客1;player0totalscore:0;player0agreestart:true;player0online:true;"
                + "player1name:ann;player1totalscore:0;player1agreestart:false;player1online:true;", Phone.post(port, "cmd:query;user:ann;tablenum:2;mypos:1;"));
        Phone.post(port, "cmd:AgreeStart;user:ann;tablenum:2;mypos:1;");
        Phone.waitFor(() -> state() == 6, 8000);
        // Once both players agree, the battle starts at gameState 6 on the map chosen at creation.
        assertEquals(2, Phone.get(Phone.canvas, "mapIndex"));
    }
}
