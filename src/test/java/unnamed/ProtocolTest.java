/*
 * Checks the shared ResponseParser and CommandBuilder instances against literal strings. A
 * response is read as name:value; pairs, where a value may hold ':' and strarr becomes a String[]
 * split on '|'. The builder writes commands in that same form and throws a ProtocolException with
 * a fixed message for a bad table name, seat or password.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * 命令字符串和服务器响应的规则
 */
public class ProtocolTest
{

    @Test
    public void responsesSplitIntoValuesAndListsAndAMissingNameThrows() throws Exception
    {
        ResponseParser parser = ResponseParser.getInstance();
        parser.parseResponse("cmd:getuserinfo;message:玩家:ann;strarr:t1(ann)|t2(bob)|;");
        assertEquals("玩家:ann", parser.getValue("message"));
        // The trailing '|' yields no empty last element, so there are two entries, not three.
        assertArrayEquals(new String[] { "t1(ann)", "t2(bob)" }, (String[]) parser.getValue("strarr"));
        parser.parseResponse("cmd:LogOn;strarr:;");
        // An empty strarr must give a zero-length array rather than one holding an empty string.
        assertEquals(0, ((String[]) parser.getValue("strarr")).length);
        try
        {
            parser.getValue("message");
            fail();
        }
        catch (ProtocolException e)
        {
            // 只保留最后一次响应的值
        }
    }

    @Test
    public void commandsCarryTheirValuesAndRefuseBadOnes() throws Exception
    {
        CommandBuilder builder = CommandBuilder.getInstance();
        assertEquals("cmd:query;user:a;tablenum:2;mypos:1;", builder.buildQuery("a", 2, 1));
        String[] refused = new String[3];
        try
        {
            builder.buildCreateTable("a", "", 0, 0);
        }
        catch (ProtocolException e)
        {
            refused[0] = e.getMessage();
        }
        try
        {
            // The 4 passed here is outside seats 0 to 3, as the expected message shows, so the
            // command is refused.
            builder.buildBattle("a", 1, 4, 0, 0, 0, 0, false, 0, 0, 0);
        }
        catch (ProtocolException e)
        {
            refused[1] = e.getMessage();
        }
        try
        {
            builder.buildLogOff("a", "");
        }
        catch (ProtocolException e)
        {
            refused[2] = e.getMessage();
        }
        assertArrayEquals(new String[] { "Table name is not right!", "Player position should be 0 to 3, but myPos is 4.",
                "Password is null or its length is zero!" }, refused);
    }
}
