/*
 * Changes the sound and vibration settings, exits, then restarts the MIDlet on the same
 * file-backed store under a fresh user.home. It checks that both choices are still selected after
 * the restart.
 */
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
    public void soundAndVibrationSettingsAreKeptAcrossExitAndNextStart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("settings").toString());
        Phone.toMainMenu("file");
        Phone.choose(2);
        Phone.choose(0);
        assertEquals(0, ((List) Phone.current()).getSelectedIndex());
        // Picks item 1 of the sound list; after the restart, that item must still be selected.
        Phone.choose(1);
        // 振动: 选中第二项, 按选择键 (隐式列表发出它的 SELECT_COMMAND)
        Phone.choose(1);
        List vibration = (List) Phone.current();
        vibration.setSelectedIndex(1, true);
        Phone.access().commandAction(List.SELECT_COMMAND, vibration);
        Phone.waitFor(() -> Phone.current() != vibration, 3000);
        Phone.command("返回");
        Phone.shows("主菜单");
        // 退出
        Phone.choose(5);
        // Exit clears TankMIDlet.instance and leaves MicroEmulator running a different MIDlet
        // class.
        assertNull(TankMIDlet.instance);
        assertNotSame(TankMIDlet.class, MIDletBridge.getCurrentMIDlet().getClass());

        Phone.toMainMenu("file");
        Phone.choose(2);
        Phone.choose(0);
        List voice = (List) Phone.current();
        // Item 0 still reads 开启, while item 1 holds the saved choice.
        assertEquals("开启", voice.getString(0));
        assertEquals(1, voice.getSelectedIndex());
        Phone.command("返回");
        Phone.waitFor(() -> Phone.current() != voice, 3000);
        Phone.choose(1);
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());
    }
}
