package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{

    private static void toMainMenu()
    {
        Phone.start("file");
        Phone.waitFor(() -> Phone.current() instanceof unnamed.TankGameCanvas, 5000);
        Phone.canvas = (unnamed.TankGameCanvas) Phone.current();
        Phone.waitFor(() -> (Integer) Phone.get(Phone.canvas, "gameState") == 1 && (Integer) Phone.get(Phone.canvas, "frameCount") > 5, 10000);
        Phone.key(53);
        Phone.shows("主菜单");
    }

    @Test
    public void soundSettingIsKeptAcrossExitAndNextStart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("settings").toString());
        toMainMenu();
        Phone.choose(2);
        Phone.choose(0);
        assertEquals(0, ((List) Phone.current()).getSelectedIndex());
        Phone.choose(1);
        Phone.command("返回");
        Phone.shows("主菜单");
        // 退出
        Phone.choose(5);
        assertNull(TankMIDlet.instance);
        assertNotSame(TankMIDlet.class, MIDletBridge.getCurrentMIDlet().getClass());

        toMainMenu();
        Phone.choose(2);
        Phone.choose(0);
        List voice = (List) Phone.current();
        assertEquals("开启", voice.getString(0));
        assertEquals(1, voice.getSelectedIndex());
    }
}
