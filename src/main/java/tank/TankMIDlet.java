/*
 * Runs a launch-trial check at most once per process and then starts the game. startApp asks
 * TrialOnLaunches whether the trial has run out and stops there if it reports true. Otherwise it
 * records the pass in a static flag and calls launchApp. launchApp uses the static instance as a
 * one-time guard, then either shows an expiry form whose command exits through exitApp or
 * constructs a TankGameCanvas with this MIDlet.
 */
package tank;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.TankGameCanvas;

/**
 * 启动时先检查试用次数是否已经用完
 */
public class TankMIDlet extends MIDlet implements CommandListener
{

    public static TankMIDlet instance = null;
    public Command exitCommand;
    /**
     * Static, so once the check passes, a later startApp on resume skips TrialOnLaunches and goes
     * straight to launchApp.
     */
    private static boolean isMasTrialStarted = false;

    public TankMIDlet()
    {
    }

    protected void startApp()
            throws MIDletStateChangeException
    {
        if (!isMasTrialStarted)
        {
            if (TrialOnLaunches.expirationOnLaunches(this))
            {
                // The MIDlet stays started with nothing set on the display, and the flag stays
                // false, so the next startApp checks again.
                return;
            }
            else
            {
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        launchApp();
    }

    /**
     * 响应过期提示界面上的退出命令
     */
    public final void commandAction(Command c, Displayable d)
    {
        // Every command on the expiry form ends the application, whatever it is.
        exitApp();
    }

    public final void pauseApp()
    {
    }

    public static final void exitApp()
    {
        MIDlet midlet = instance;
        // Uses the instance stored by launchApp; clearing it afterwards lets a later launchApp
        // pass its null guard again.
        midlet.notifyDestroyed();
        instance = null;
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final int getLaunchCount()
    {
        // Returns 1, which launchApp compares with the limit of 10.
        int result = 1;
        return result;
    }

    public final void launchApp()
    {
        MIDlet midlet = instance;
        if (midlet == null)
        {
            // Set before branching so repeated startApp calls never build a second canvas or form
            // while this instance is held.
            instance = this;

            //超过10次就不让玩了
            if (getLaunchCount() > 10)
            {
                exitCommand = new Command("退出", Command.BACK, 0);
                Form form = new Form("Demo已过期");
                form.append("该Demo已经过去,请到百宝箱下载最新完整版本");
                form.addCommand(exitCommand);
                form.setCommandListener(this);
                Display.getDisplay(this).setCurrent(form);
            }
            else
            {
                new TankGameCanvas(this);
            }
        }
    }
}
