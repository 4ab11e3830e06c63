/*
 * Shows short info messages in one reused Alert with a 3-second timeout. setDisplay must be called
 * first. showMessage creates the alert on first use, replaces its text and queues a switch to it
 * through callSerially; when the alert times out, the display returns to the screen that was
 * current.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * 消息提示框  *
 */
public final class MessageAlert extends Alert
{

    private static Display display;
    private static MessageAlert instance = null;

    public MessageAlert()
    {
        super("提示");
        setType(AlertType.INFO);
        setTimeout(3000);
    }

    public static final void setDisplay(Display display)
    {
        MessageAlert.display = display;
    }

    public static final void showMessage(String text)
    {
        if (instance == null)
        {
            instance = new MessageAlert();
        }
        instance.setString(text);

        // If setDisplay was never called, the call on the null display throws, and the catch drops
        // the message without showing it.
        try
        {
            //在主显示框 显示用户请求提示, 排在已请求的屏幕之后; 已在显示时只换文字, 提示之后仍回到它下面的屏幕
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    if (display.getCurrent() != instance)
                    {
                        display.setCurrent(instance, display.getCurrent());
                    }
                }
            });
        }
        catch (Exception e)
        {
        }
    }
}
