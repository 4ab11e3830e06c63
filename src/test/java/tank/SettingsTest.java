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

    @Test
    public void soundSettingIsKeptAcrossExitAndNextStart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("settings").toString());
        Phone.toMainMenu("file");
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

        Phone.toMainMenu("file");
        Phone.choose(2);
        Phone.choose(0);
        List voice = (List) Phone.current();
        assertEquals("开启", voice.getString(0));
        assertEquals(1, voice.getSelectedIndex());
    }
}
