/*
 * Checks main-menu navigation on one MIDlet started for the whole class: back to the title and
 * return, then the 帮助 and 关于 screens.
 */
package tank;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{

    @BeforeClass
    public static void startAtTheMainMenu()
    {
        Phone.toMainMenu("memory");
    }

    @Test
    public void mainMenuBackToTheTitleAndAgain()
    {
        // gameState is 4 at the main menu and 1 at the title; key -5 on the title returns to the
        // menu.
        assertEquals(4, Phone.get(Phone.canvas, "gameState"));
        Phone.command("返回");
        Phone.waitFor(() -> Phone.current() == Phone.canvas, 3000);
        assertEquals(1, Phone.get(Phone.canvas, "gameState"));
        Phone.key(-5);
        Phone.shows("主菜单");
    }

    @Test
    public void helpAndAboutThenBack()
    {
        Phone.choose(3);
        assertEquals("帮助", Phone.title());
        Phone.command("返回");
        Phone.shows("主菜单");
        Phone.choose(4);
        assertEquals("关于", Phone.title());
        Phone.command("返回");
        Phone.shows("主菜单");
    }
}
