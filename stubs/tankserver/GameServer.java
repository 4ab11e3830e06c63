/*
 * Stand-in for the game's server (a game server is not rebuilt here): a small HTTP server on the
 * JDK's com.sun.net.httpserver that keeps users, who is online, messages, tables, seats and turns
 * in memory and computes every reply from them, in the protocol the phone speaks. Each request and
 * reply body is one string in DataOutputStream.writeUTF form, a list of name:value; pairs.
 * Start: java -cp target/classes tankserver.GameServer PORT
 */
package tankserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{

    /**
     * 用户
     */
    static final class User
    {
        String password;
        boolean member;
        boolean online;
        /** Total score; null until a battle of this user has been scored. */
        Integer score;
        /** Messages not yet delivered, each {from, text}. */
        List<String[]> messages = new ArrayList<>();
    }

    /**
     * 战场: two seats; while a battle runs, the seat holding the turn token moves.
     */
    static final class Table
    {
        String name;
        int number;
        int map;
        String[] seats = new String[2];
        boolean[] agreed = new boolean[2];
        boolean battle;
        int token;
        int wind;
        /** Each seat's tank: x, y, angle. */
        int[][] tanks;
        /** A battle or GameInterrupted reply owed to each seat's next query. */
        String[] news = new String[2];
        boolean[] reported = new boolean[2];

        int seat(String name)
        {
            return name.equals(seats[0]) ? 0 : 1;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Random random = new Random();
    private int tableCount = 0;

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on port " + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String request = new DataInputStream(exchange.getRequestBody()).readUTF();
        String reply = answer(parse(request));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(reply);
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody())
        {
            bytes.writeTo(out);
        }
    }

    /**
     * name:value; pairs; a value may hold ':' but never ';'.
     */
    public static Map<String, String> parse(String text)
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split(";"))
        {
            int colon = pair.indexOf(':');
            if (colon > 0)
            {
                values.put(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        return values;
    }

    synchronized String answer(Map<String, String> request)
    {
        String cmd = request.get("cmd");
        String name = request.get("user");
        switch (cmd)
        {
            case "Register":
                if (users.containsKey(name))
                {
                    return "cmd:Register;result:fail;errcode:-301;";
                }
                User user = new User();
                user.password = request.get("passwd");
                user.member = true;
                users.put(name, user);
                return "cmd:Register;result:ok;";
            case "LogOn":
                return logOn(name, request.get("passwd"), false);
            case "notmemlogon":
                return logOn(name, request.get("passwd"), true);
            case "getuserinfo":
                // user is the player looked up, not the one who asks
                return "cmd:getuserinfo;message:" + userInfo(name) + ";";
        }
        User user = users.get(name);
        if (user == null || !user.online)
        {
            return "cmd:OverTime;";
        }
        // 等着的消息由收信人的下一次轮询 (大厅或战场) 带回
        if ((cmd.equals("searchunfulltable") || cmd.equals("query")) && !user.messages.isEmpty())
        {
            String[] message = user.messages.remove(0);
            return "cmd:recmsg;msgfrom:" + message[0] + ";message:" + message[1] + ";";
        }
        switch (cmd)
        {
            case "LogOff":
                user.online = false;
                leave(name);
                return "cmd:LogOff;result:ok;";
            case "searchunfulltable":
                return "cmd:searchunfulltable;result:ok;" + lobby();
            case "seeonlineuser":
                StringBuilder online = new StringBuilder();
                for (Map.Entry<String, User> entry : users.entrySet())
                {
                    if (entry.getValue().online)
                    {
                        online.append(entry.getKey()).append('|');
                    }
                }
                return "cmd:seeonlineuser;result:ok;strarr:" + online + ";";
            case "gettop10":
                return top10(request.get("toptype"));
            case "sendmsg":
                User to = users.get(request.get("msgto"));
                if (to == null || !to.online)
                {
                    return "cmd:sendmsg;result:fail;info:" + request.get("msgto") + "不在线;";
                }
                to.messages.add(new String[] { name, request.get("msg") });
                return "cmd:sendmsg;result:ok;";
            case "createtable":
                String tableName = request.get("tablename");
                if (tables.containsKey(tableName))
                {
                    return "cmd:createtable;result:fail;";
                }
                leave(name);
                Table table = new Table();
                table.name = tableName;
                table.number = ++tableCount;
                table.map = Integer.parseInt(request.get("mapindex"));
                table.seats[0] = name;
                tables.put(tableName, table);
                return "cmd:createtable;result:ok;" + seated(table, 0);
            case "Join":
                table = tables.get(request.get("tablename"));
                if (table == null || (table.seats[0] != null && table.seats[1] != null))
                {
                    return "cmd:Join;result:fail;";
                }
                leave(name);
                int free = table.seats[0] == null ? 0 : 1;
                table.seats[free] = name;
                return "cmd:Join;result:ok;" + seated(table, free);
            case "QuitTable":
                leave(name);
                return "cmd:QuitTable;result:ok;";
        }
        Table table = tableOf(name);
        if (table == null)
        {
            return "";
        }
        int seat = table.seat(name);
        switch (cmd)
        {
            case "AgreeStart":
                table.agreed[seat] = true;
                if (table.agreed[0] && table.agreed[1] && table.seats[0] != null && table.seats[1] != null)
                {
                    table.battle = true;
                    table.token = 0;
                    table.wind = random.nextInt(7) - 3;
                    table.tanks = new int[][] { { 20, 50, 45 }, { 150, 50, 135 } };
                    table.reported = new boolean[2];
                }
                return "cmd:AgreeStart;result:ok;";
            case "query":
                String news = table.news[seat];
                if (news != null)
                {
                    table.news[seat] = null;
                    return news;
                }
                if (!table.battle)
                {
                    return waiting(table);
                }
                return gameStarted(table);
            case "battle":
                // 只有拿着令牌的一方能走; 60 秒超时的重复请求被忽略
                if (!table.battle || table.token != seat)
                {
                    return "";
                }
                table.tanks[seat] = new int[] { Integer.parseInt(request.get("mytankx")), Integer.parseInt(request.get("mytanky")),
                        Integer.parseInt(request.get("tankangle")) };
                table.token = 1 - seat;
                table.wind = random.nextInt(7) - 3;
                table.news[1 - seat] = "cmd:battle;token:" + seat + ";bottletankx:" + table.tanks[seat][0] + ";bottletanky:" + table.tanks[seat][1]
                        + ";bottletankangle:" + table.tanks[seat][2] + ";bottletankpower:" + request.get("tankpower") + ";makeprop:" + request.get("makeprop")
                        + ";proptype:" + request.get("proptype") + ";propx:" + request.get("propx") + ";propindex:" + request.get("propindex") + ";";
                // 走的一方马上知道轮到对方 (60 秒超时让出时靠它结束这一轮)
                return gameStarted(table);
            case "updatascore":
                // 两部手机各报一次同样的总分; 两边都报了, 战场重新等待
                for (int i = 0; i < 2; i++)
                {
                    if (table.seats[i] != null)
                    {
                        users.get(table.seats[i]).score = Integer.valueOf(request.get("player" + i + "totalscore"));
                    }
                }
                table.reported[seat] = true;
                if (table.reported[1 - seat] || table.seats[1 - seat] == null)
                {
                    reopen(table);
                }
                return "cmd:GameOver;";
        }
        return "cmd:" + cmd + ";result:fail;";
    }

    private String logOn(String name, String password, boolean guest)
    {
        User user = users.get(name);
        if (user == null && guest)
        {
            user = new User();
            user.password = password;
            users.put(name, user);
        }
        if (user == null)
        {
            return "cmd:LogOn;result:fail;errcode:-201;";
        }
        if (!user.password.equals(password))
        {
            return "cmd:LogOn;result:fail;errcode:-202;";
        }
        if (user.online)
        {
            return "cmd:LogOn;result:fail;errcode:-203;";
        }
        user.online = true;
        return "cmd:LogOn;result:ok;" + lobby();
    }

    /**
     * The lobby's part of a reply: how many are online, and the tables that are not full.
     */
    private String lobby()
    {
        int online = 0;
        for (User user : users.values())
        {
            if (user.online)
            {
                online++;
            }
        }
        StringBuilder open = new StringBuilder();
        for (Table table : tables.values())
        {
            if (table.seats[0] == null || table.seats[1] == null)
            {
                open.append(table.name).append('(').append(table.seats[table.seats[0] == null ? 1 : 0]).append(")|");
            }
        }
        return "onlineuseramount:" + online + ";strarr:" + open + ";";
    }

    private Table tableOf(String name)
    {
        for (Table table : tables.values())
        {
            if (name.equals(table.seats[0]) || name.equals(table.seats[1]))
            {
                return table;
            }
        }
        return null;
    }

    private static String seated(Table table, int seat)
    {
        return "tablename:" + table.name + ";tablenum:" + table.number + ";playerpos:" + seat + ";";
    }

    /**
     * Frees the user's seat; a running battle ends and the other seat is told.
     */
    private void leave(String name)
    {
        Table table = tableOf(name);
        if (table == null)
        {
            return;
        }
        int seat = table.seat(name);
        table.seats[seat] = null;
        table.news[seat] = null;
        if (table.battle)
        {
            table.news[1 - seat] = "cmd:GameInterrupted;";
        }
        reopen(table);
        if (table.seats[1 - seat] == null)
        {
            tables.remove(table.name);
        }
    }

    /**
     * The battle is over: the table waits for both seats to agree again.
     */
    private static void reopen(Table table)
    {
        table.battle = false;
        table.agreed = new boolean[2];
    }

    private String waiting(Table table)
    {
        StringBuilder reply = new StringBuilder("cmd:WaitingForPlayers;mapindex:" + table.map + ";");
        for (int i = 0; i < 2; i++)
        {
            User user = table.seats[i] == null ? null : users.get(table.seats[i]);
            reply.append("player").append(i).append("name:").append(user == null ? "" : table.seats[i]).append(';');
            reply.append("player").append(i).append("totalscore:").append(user == null || user.score == null ? 0 : user.score).append(';');
            reply.append("player").append(i).append("agreestart:").append(table.agreed[i]).append(';');
            reply.append("player").append(i).append("online:").append(user != null && user.online).append(';');
        }
        return reply.toString();
    }

    private static String gameStarted(Table table)
    {
        return "cmd:GameStarted;token:" + table.token + ";cloudspeedx:" + table.wind + ";" + tank(table, 0) + tank(table, 1);
    }

    private static String tank(Table table, int seat)
    {
        return "tank" + seat + "x:" + table.tanks[seat][0] + ";tank" + seat + "y:" + table.tanks[seat][1] + ";tank" + seat + "angle:" + table.tanks[seat][2] + ";";
    }

    private String userInfo(String name)
    {
        User user = users.get(name);
        if (user == null)
        {
            return "没有这个玩家";
        }
        return "玩家:" + name + "\n" + (user.member ? "会员" : "过客") + "\n积分:" + (user.score == null ? 0 : user.score)
                + "\n" + (user.online ? "在线" : "离线");
    }

    /**
     * Empty when nobody has a score yet.
     */
    private String top10(String topType)
    {
        List<Map.Entry<String, User>> scored = new ArrayList<>();
        for (Map.Entry<String, User> entry : users.entrySet())
        {
            if (entry.getValue().score != null)
            {
                scored.add(entry);
            }
        }
        if (scored.isEmpty())
        {
            return "";
        }
        scored.sort((a, b) -> b.getValue().score - a.getValue().score);
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < scored.size() && i < 10; i++)
        {
            message.append(i + 1).append(". ").append(scored.get(i).getKey()).append("  ").append(scored.get(i).getValue().score).append('\n');
        }
        return "cmd:gettop10;result:ok;toptype:" + topType + ";message:" + message + ";";
    }
}
