package tank;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

    /** Starts it and waits for the title screen. */
    static TankGameCanvas startToTitle()
    {
        start("memory");
        waitFor(() -> current() instanceof TankGameCanvas && (Integer) get(current(), "gameState") == 1, 10000);
        canvas = (TankGameCanvas) current();
        waitFor(() -> (Integer) get(canvas, "frameCount") > 5, 2000);
        return canvas;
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

    /** Selects an item of the current list, then its select command. */
    static void choose(int index)
    {
        Displayable list = current();
        ((javax.microedition.lcdui.List) list).setSelectedIndex(index, true);
        command("选择");
        waitFor(() -> current() != list, 3000);
    }

    static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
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
