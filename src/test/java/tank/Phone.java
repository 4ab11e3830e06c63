package tank;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import tankserver.GameServer;

import unnamed.TankGameCanvas;

/**
 * 在 MicroEmulator 里无界面地启动 TankMIDlet, 用程序自己的命令和键码操作它
 */
final class Phone
{

    static TankGameCanvas canvas;

    /** Starts the MIDlet as the README does, headless; returns once startApp has run. */
    static void start(String rms)
    {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "tank.TankMIDlet" });
    }

    /** Starts it, waits for the title screen and presses a key for the main menu. */
    static TankGameCanvas toMainMenu(String rms)
    {
        start(rms);
        waitFor(() -> current() instanceof TankGameCanvas && (Integer) get(current(), "gameState") == 1, 10000);
        canvas = (TankGameCanvas) current();
        waitFor(() -> (Integer) get(canvas, "frameCount") > 5, 2000);
        key(53);
        shows("主菜单");
        return canvas;
    }

    /** With the game server stand-in and ann logged on there, the phone logs on as a guest. */
    static HttpServer guestInTheLobby()
    {
        try
        {
            HttpServer server = server();
            post(server.getAddress().getPort(), "cmd:notmemlogon;user:ann;passwd:a;");
            toMainMenu("memory");
            choose(1);
            guestLogOn();
            return server;
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** From 在线对战: 过客登录 with the name it offers, up to the lobby. */
    static void guestLogOn()
    {
        choose(1, "进入");
        shows("匿名登录");
        command("进入");
        shows("游戏大厅");
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        DisplayAccess access = access();
        return access == null ? null : access.getCurrent();
    }

    static String title()
    {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** Waits until the screen with this title is shown. */
    static void shows(String title)
    {
        waitFor(() -> title.equals(title()), 3000);
    }

    /** Presses and releases a key, as the phone's keypad does. */
    static void key(int keyCode)
    {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    /** Chooses the command with this label on the current screen. */
    static void command(String label)
    {
        Displayable d = current();
        try
        {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object o : (Vector<?>) m.invoke(d))
            {
                Command c = (Command) o;
                if (c.getLabel().equals(label))
                {
                    access().commandAction(c, d);
                    return;
                }
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** The back command, then waits for the screen with this title. */
    static void back(String title)
    {
        command("返回");
        shows(title);
    }

    /** Selects an item of the current list, then its select command. */
    static void choose(int index)
    {
        choose(index, "选择");
    }

    static void choose(int index, String command)
    {
        Displayable list = current();
        ((javax.microedition.lcdui.List) list).setSelectedIndex(index, true);
        command(command);
        waitFor(() -> current() != list, 3000);
    }

    /** Types into the text fields of the current form, in order. */
    static void type(String... texts)
    {
        for (int i = 0; i < texts.length; i++)
        {
            ((TextField) ((Form) current()).get(i)).setString(texts[i]);
        }
    }

    /** Waits for the message alert with this text, then dismisses it. */
    static void alerts(String text)
    {
        waitFor(() -> current() instanceof Alert && text.equals(((Alert) current()).getString()), 8000);
        Displayable alert = current();
        access().commandAction(Alert.DISMISS_COMMAND, alert);
        waitFor(() -> current() != alert, 3000);
    }

    /** Plays another phone: posts one request to the game server stand-in, returns its reply. */
    static String post(int port, String request)
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/TankServer/ServletPortal").openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            new DataOutputStream(c.getOutputStream()).writeUTF(request);
            try (DataInputStream in = new DataInputStream(c.getInputStream()))
            {
                return in.readUTF();
            }
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Starts the game server stand-in on a free port; the phone reaches it as its HTTP proxy. */
    static HttpServer server() throws IOException
    {
        HttpServer server = GameServer.start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out on " + title());
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean holds(Condition condition)
    {
        try
        {
            return condition.holds();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static Object get(Object o, String name)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
