/*
 * Plays one guest phone against GameServer, while the test acts as ann and bob by posting requests
 * itself. A single long test covers the online-player list, messages both ways, the top-10 board
 * and two network faults in turn. Each step starts from the 游戏大厅 screen that the previous step
 * returned to.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tankserver.GameServer;

/**
 * 过客登录进大厅: 在线玩家, 消息, 排行榜, 网络故障; 另一部手机由测试直接向服务器替身发请求
 */
public class LobbyTest
{

    private static String text(Form form, int item)
    {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void guestInTheLobbyPlayersMessagesTop10AndNetworkFaults() throws Exception
    {
        HttpServer server = Phone.guestInTheLobby();
        int port = server.getAddress().getPort();

        // 在线玩家: 给自己和空消息在手机上就被拒绝
        Phone.command("在线玩家");
        Phone.shows("在线用户");
        List players = (List) Phone.current();
        // ann, logged on by guestInTheLobby before the phone, is at index 0, and the phone's guest
        // name 过客1 is at index 1.
        assertEquals(2, players.size());
        assertEquals("过客1", players.getString(1));
        Phone.choose(1, "发送信息");
        Phone.shows("发送信息");
        Phone.type("过客1", "hi");
        Phone.command("发送");
        Phone.alerts("不能发信息给自己。");
        Phone.type("ann", "");
        Phone.command("发送");
        Phone.alerts("信息内容不能为空。");
        Phone.type("ann", "hi ann");
        Phone.command("发送");
        Phone.alerts("发送信息成功.");
        // The message waits at the server and comes back in the reply to ann's next request, here
        // a table search.
        assertEquals("cmd:recmsg;msgfrom:过客1;message:hi ann;", Phone.post(port, "cmd:searchunfulltable;user:ann;"));
        Phone.back("游戏大厅");

        // 详细信息
        Phone.command("在线玩家");
        Phone.shows("在线用户");
        Phone.choose(0, "详细信息");
        Phone.shows("详细资料");
        assertTrue(text((Form) Phone.current(), 0).startsWith("玩家:ann\n过客"));
        Phone.back("在线用户");
        Phone.back("游戏大厅");

        // 收到消息 (大厅每 5 秒的刷新带回), 回复
        Phone.post(port, "cmd:sendmsg;user:ann;msgto:过客1;msg:hello;");
        // Waits up to 8 s, because the lobby only picks up messages in its 5-second refresh.
        Phone.waitFor(() -> "读取信息".equals(Phone.title()), 8000);
        assertEquals("hello", text((Form) Phone.current(), 0));
        Phone.command("回复");
        Phone.shows("发送信息");
        // 回复 fills the recipient field with the sender's name.
        assertEquals("ann", ((TextField) ((Form) Phone.current()).get(0)).getString());
        Phone.type("ann", "yes");
        Phone.command("发送");
        Phone.alerts("发送信息成功.");
        Phone.back("游戏大厅");

        // 排行榜: 还没有人有积分
        Phone.command("排行榜");
        Phone.shows("排行榜");
        Phone.command("进入");
        Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() > 0 && "当前没有任何排行榜信息".equals(text((Form) Phone.current(), 0)), 5000);
        Phone.back("排行榜");
        // ann 和 bob 打完一场之后
        Phone.post(port, "cmd:notmemlogon;user:bob;passwd:a;");
        Phone.post(port, "cmd:createtable;user:ann;tablename:t;tankindex:0;mapindex:0;");
        Phone.post(port, "cmd:Join;user:bob;tablename:t;");
        // ann at seat 0 reports 100 for herself and 300 for bob at seat 1; the board lists them
        // highest first.
        Phone.post(port, "cmd:updatascore;user:ann;passwd:a;tablenum:1;mypos:0;player0totalscore:100;player1totalscore:300;");
        Phone.command("进入");
        Phone.waitFor(() -> "排行榜".equals(Phone.title()) && Phone.current() instanceof Form, 5000);
        assertEquals("1. bob  300\n2. ann  100\n", text((Form) Phone.current(), 0));
        Phone.command("返回");
        Phone.waitFor(() -> Phone.current() instanceof List, 3000);
        Phone.back("游戏大厅");

        // 坐在战场里时服务器重启, 已不认这个用户: 超时, 回到在线对战重新登录; 没有服务器: 连接失败
        TableTest.createTable("t9", 0);
        server.stop(0);
        // The restarted server on the same port knows no logged-on user, so the phone's next
        // request gets the timeout alert.
        server = GameServer.start(port);
        Phone.alerts("网络请求超时,请重新登录.");
        Phone.shows("在线对战");
        Phone.guestLogOn();
        // With no server at all, the request fails and the connection alert follows.
        server.stop(0);
        // 两条提示接连来, 只换文字; 之后回到大厅
        Phone.alerts("没有得到服务器响应.可能手机网络不畅通.");
        Phone.shows("游戏大厅");
    }
}
