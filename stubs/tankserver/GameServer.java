/*
 * Stand-in for the game's server (a game server is not rebuilt here): a small HTTP server on the
 * JDK's com.sun.net.httpserver that keeps users, who is online and messages in memory and computes
 * every reply from them, in the protocol the phone speaks. Each request and reply body is one
 * string in DataOutputStream.writeUTF form, a list of name:value; pairs.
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

    private final Map<String, User> users = new LinkedHashMap<>();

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
    static Map<String, String> parse(String text)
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
        switch (cmd)
        {
            case "LogOff":
                user.online = false;
                return "cmd:LogOff;result:ok;";
            case "searchunfulltable":
                if (!user.messages.isEmpty())
                {
                    return deliver(user);
                }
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
        return "onlineuseramount:" + online + ";strarr:;";
    }

    /**
     * The oldest waiting message, in reply to the receiver's poll.
     */
    private String deliver(User user)
    {
        String[] message = user.messages.remove(0);
        return "cmd:recmsg;msgfrom:" + message[0] + ";message:" + message[1] + ";";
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
