/*
 * Registers and logs on a member through the phone against GameServer, with the test posting as
 * the same user to cause each error the server reports. The record store is file-backed under a
 * fresh user.home, which lets the last step restart the MIDlet and find the saved name and
 * password.
 */
package tank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * 注册和会员登录, 对着游戏服务器的替身
 */
public class MemberTest
{

    /**
     * From 在线对战, list item 0 opens the 登录 form, whose fields are name and then password.
     */
    private static void logOn(String name, String password)
    {
        Phone.choose(0, "进入");
        Phone.shows("登录");
        Phone.type(name, password);
        Phone.command("进入");
    }

    @Test
    public void registerThenLogOnWithItsErrorsAndTheNameKeptForTheNextStart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("member").toString());
        int port = Phone.server().getAddress().getPort();
        Phone.toMainMenu("file");
        Phone.choose(1);
        Phone.shows("在线对战");

        // 这台手机上还没有人登录过: 表单是空的
        Phone.choose(0, "进入");
        Phone.shows("登录");
        assertEquals("", ((TextField) ((Form) Phone.current()).get(0)).getString());
        assertEquals("", ((TextField) ((Form) Phone.current()).get(1)).getString());
        Phone.back("在线对战");

        Phone.choose(2, "进入");
        Phone.shows("注册");
        Phone.type("tom", "pw");
        Phone.command("进入");
        // Registration is done once the test itself can log on as tom/pw; it then logs off so the
        // phone can log on later.
        Phone.waitFor(() -> Phone.post(port, "cmd:LogOn;user:tom;passwd:pw;").startsWith("cmd:LogOn;result:ok;"), 5000);
        Phone.post(port, "cmd:LogOff;user:tom;passwd:pw;");
        // The 注册 form is still shown, so pressing 进入 again registers the same name a second time.
        Phone.command("进入");
        Phone.alerts("该玩家已经存在,请用另外一个名字再试.");
        Phone.back("在线对战");

        logOn("tim", "pw");
        Phone.alerts("输入的用户名不存在");
        Phone.shows("提示");
        Phone.back("登录");
        Phone.back("在线对战");
        logOn("tom", "px");
        Phone.alerts("输入的密码不正确");
        Phone.shows("提示");
        Phone.back("登录");
        Phone.back("在线对战");
        // The test logs tom on first, so the phone's logon finds him already online.
        Phone.post(port, "cmd:LogOn;user:tom;passwd:pw;");
        logOn("tom", "pw");
        Phone.alerts("该玩家已经在线,请稍后再试.");
        Phone.shows("提示");
        Phone.back("登录");
        Phone.back("在线对战");
        Phone.post(port, "cmd:LogOff;user:tom;passwd:pw;");

        logOn("tom", "pw");
        Phone.shows("游戏大厅");
        assertEquals(7, Phone.get(Phone.canvas, "gameState"));
        assertTrue(Phone.post(port, "cmd:seeonlineuser;user:tom;").contains("strarr:tom|;"));
        // 返回: 注销
        Phone.back("在线对战");
        // After the phone logs off, the server answers any request from tom with OverTime.
        Phone.waitFor(() -> Phone.post(port, "cmd:seeonlineuser;user:tom;").equals("cmd:OverTime;"), 3000);

        Phone.back("主菜单");
        // Item 5 exits; restarting on the same store must prefill the 登录 form.
        Phone.choose(5);
        Phone.toMainMenu("file");
        Phone.choose(1);
        Phone.choose(0, "进入");
        Phone.shows("登录");
        Form form = (Form) Phone.current();
        assertEquals("tom", ((TextField) form.get(0)).getString());
        assertEquals("pw", ((TextField) form.get(1)).getString());
    }
}
