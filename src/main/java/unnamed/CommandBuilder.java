/*
 * Builds the request strings sent to the server. Each string is a run of key:value; pairs that
 * starts with a cmd pair naming the command. Every build method checks its arguments first and
 * throws ProtocolException before anything is written. It then clears and refills one StringBuffer
 * owned by a lazily created singleton and returns the contents as a new String. Because all
 * methods share that one unsynchronized buffer, builds must not overlap across threads, but a
 * returned string is unaffected by later builds.
 */
package unnamed;

/**
 * 创建发送给服务器的命令字符串,
 * 凡是方法都是build开头，对应着相应的命令*
 */

public final class CommandBuilder
{

    /**
     * Created by the first getInstance call and returned to every caller after that.
     */
    private static CommandBuilder instance;
    /**
     * Shared by every build method; each clears it with setLength(0) before writing, so a result
     * never carries text from the previous command.
     */
    private StringBuffer buffer;

    private CommandBuilder()
    {
        buffer = new StringBuffer();
    }

    public static final CommandBuilder getInstance()
    {
        // The null check takes no lock.
        if (instance == null)
        {
            instance = new CommandBuilder();
        }
        return instance;
    }

    /**
     * 创造注册指令*
     */
    public final String buildRegister(String user, String passwd) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            // Validation runs before the buffer is cleared, so a rejected call leaves the buffer
            // holding the previous command's text.
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断passwd
        if (passwd == null)
        {
            throw new ProtocolException("User password is null!");
        }

        // With user u1 and passwd p1 the result is cmd:Register;user:u1;passwd:p1; and every pair,
        // including the last, ends with ';'. An empty passwd passes the null check above and
        // yields passwd:; here.
        buffer.setLength(0);
        // Values are appended unescaped, so a ':' or ';' inside user or passwd would move the pair
        // boundaries for any reader that splits on them the way ResponseParser does.
        buffer.append("cmd").append(':').append("Register").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("passwd").append(':').append(passwd).append(';');

        return buffer.toString();
    }

    /**
     * 创造登入指令*
     */
    public final String buildLogOn(String user, String passwd) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断passwd
        if (passwd == null)
        {
            throw new ProtocolException("User password is null!");
        }

        // Same checks and three-pair layout as buildRegister; only the cmd value LogOn differs.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("LogOn").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("passwd").append(':').append(passwd).append(';');

        return buffer.toString();
    }

    /**
     * 创造非会员登入指令*
     */
    public final String buildNotMemLogon(String user, String passwd) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断passwd
        if (passwd == null)
        {
            throw new ProtocolException("User password is null!");
        }

        // Same checks and layout again, with cmd notmemlogon; an empty password is still accepted.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("notmemlogon").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("passwd").append(':').append(passwd).append(';');

        return buffer.toString();
    }

    /**
     * 创造登出指令*
     */
    public final String buildLogOff(String user, String passwd) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断passwd
        if (passwd == null || passwd.length() == 0)
        {
            // Unlike the three log-on style builders above, this one also refuses an empty
            // password.
            throw new ProtocolException("Password is null or its length is zero!");
        }

        buffer.setLength(0);
        buffer.append("cmd").append(':').append("LogOff").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("passwd").append(':').append(passwd).append(';');

        return buffer.toString();
    }

    /**
     * 创造建桌指令*
     */
    public final String buildCreateTable(String user, String tableName, int tankId, int mapId) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableName
        if (tableName == null || tableName.length() == 0)
        {
            throw new ProtocolException("Table name is not right!");
        }

        // tankId and mapId are not range-checked and go out as decimal text, so tankId 2 and mapId
        // 0 add tankindex:2;mapindex:0; after the table name.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("createtable").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablename").append(':').append(tableName).append(';');
        buffer.append("tankindex").append(':').append(tankId).append(';');
        buffer.append("mapindex").append(':').append(mapId).append(';');

        return buffer.toString();
    }

    /**
     * 创造查找游戏指令*
     */
    public final String buildSearchUnfullTable(String user) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }

        // Only the user is sent: for u1 the result is cmd:searchunfulltable;user:u1;.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("searchunfulltable").append(';');
        buffer.append("user").append(':').append(user).append(';');
        return buffer.toString();
    }

    /**
     * 创造加入游戏指令*
     */
    public final String buildJoin(String user, String tableName) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableName
        if (tableName == null || tableName.length() == 0)
        {
            throw new ProtocolException("Table name is not right!");
        }

        // Here the table is identified by its name, while the per-table commands below identify it
        // by number and seat.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("Join").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablename").append(':').append(tableName).append(';');

        return buffer.toString();
    }

    /**
     * 创造要求查找指令*
     */
    public final String buildQuery(String user, int tableNum, int myPos) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableNum
        if (tableNum < 0)
        {
            // Zero is a valid table number; only negatives are refused.
            throw new ProtocolException("Table number is negative!");
        }
        //判断myPos
        if (myPos < 0 || myPos > 3)
        {
            // Seats run from 0 to 3; with myPos 4 the message reads Player position should be 0 to
            // 3, but myPos is 4.
            throw new ProtocolException("Player position should be 0 to 3, but myPos is " + myPos + ".");
        }

        // The checks run in order, so a call with both an empty user and a bad seat reports only
        // the user error.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("query").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablenum").append(':').append(tableNum).append(';');
        buffer.append("mypos").append(':').append(myPos).append(';');

        return buffer.toString();
    }

    /**
     * 创造对战指令，包括将主角的所有信息传给服务器端*
     */
    public final String buildBattle(String user, int tableNum, int myPos, int tankX, int tankY, int angle, int power, boolean makeProp, int propType, int propX,
            int propIndex) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableNum
        if (tableNum < 0)
        {
            throw new ProtocolException("Table number is negative!");
        }
        //判断myPos
        if (myPos < 0 || myPos > 3)
        {
            throw new ProtocolException("Player position should be 0 to 3, but myPos is " + myPos + ".");
        }

        // Only user, tableNum and myPos are validated; the tank and prop values go out as given,
        // negatives included.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("battle").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablenum").append(':').append(tableNum).append(';');
        buffer.append("mypos").append(':').append(myPos).append(';');

        // After mypos the pairs follow a fixed order: tank x, y, angle and power, then the four
        // prop fields, so every battle string carries twelve pairs.
        buffer.append("mytankx").append(':').append(tankX).append(';');
        buffer.append("mytanky").append(':').append(tankY).append(';');
        buffer.append("tankangle").append(':').append(angle).append(';');
        buffer.append("tankpower").append(':').append(power).append(';');
        // A boolean is appended as the text true or false.
        buffer.append("makeprop").append(':').append(makeProp).append(';');
        buffer.append("proptype").append(':').append(propType).append(';');
        buffer.append("propx").append(':').append(propX).append(';');
        buffer.append("propindex").append(':').append(propIndex).append(';');

        return buffer.toString();
    }

    /**
     * 创造确定开始游戏指令*
     */
    public final String buildAgreeStart(String user, int tableNum, int myPos) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableNum
        if (tableNum < 0)
        {
            throw new ProtocolException("Table number is negative!");
        }
        //判断myPos
        if (myPos < 0 || myPos > 3)
        {
            throw new ProtocolException("Player position should be 0 to 3, but myPos is " + myPos + ".");
        }

        // Same validation and four-pair layout as buildQuery, with cmd AgreeStart.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("AgreeStart").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablenum").append(':').append(tableNum).append(';');
        buffer.append("mypos").append(':').append(myPos).append(';');
        return buffer.toString();
    }

    /**
     * 创造退出本桌指令*
     */
    public final String buildQuitTable(String user, int tableNum, int myPos) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableNum
        if (tableNum < 0)
        {
            throw new ProtocolException("Table number is negative!");
        }
        //判断myPos
        if (myPos < 0 || myPos > 3)
        {
            throw new ProtocolException("Player position should be 0 to 3, but myPos is " + myPos + ".");
        }

        // Same validation and layout as buildQuery, with cmd QuitTable.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("QuitTable").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("tablenum").append(':').append(tableNum).append(';');
        buffer.append("mypos").append(':').append(myPos).append(';');
        return buffer.toString();
    }

    /**
     * 创造更新积分指令*
     */
    public final String buildUpdateScore(String user, String passwd, int tableNum, int myPos, int player_0_TotalScore, int player_1_TotalScore) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }
        //判断tableNum
        if (tableNum < 0)
        {
            throw new ProtocolException("Table number is negative!");
        }
        //判断myPos
        if (myPos < 0 || myPos > 3)
        {
            throw new ProtocolException("Player position should be 0 to 3, but myPos is " + myPos + ".");
        }

        // passwd is not checked in this builder; StringBuffer appends a null String as the text
        // null, so a null passwd goes out as passwd:null;.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("updatascore").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("passwd").append(':').append(passwd).append(';');

        // Pair order is cmd, user, passwd, tablenum, mypos, then the two totals.
        buffer.append("tablenum").append(':').append(tableNum).append(';');
        buffer.append("mypos").append(':').append(myPos).append(';');

        //玩家积分值
        buffer.append("player0totalscore").append(':').append(player_0_TotalScore).append(';');
        // Only the totals for players 0 and 1 are sent, whatever myPos is, and neither total is
        // range-checked.
        buffer.append("player1totalscore").append(':').append(player_1_TotalScore).append(';');
        return buffer.toString();
    }

    /**
     * 创造查询在线人数的指令*
     */
    public final String buildSeeOnlineUser(String user) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }

        // Single-field layout like buildSearchUnfullTable, with cmd seeonlineuser.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("seeonlineuser").append(';');
        buffer.append("user").append(':').append(user).append(';');
        return buffer.toString();
    }

    /**
     * 创造得到游戏用户信息*
     */
    public final String buildGetUserInfo(String user) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }

        // Single-field layout like buildSearchUnfullTable, with cmd getuserinfo.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("getuserinfo").append(';');
        buffer.append("user").append(':').append(user).append(';');

        return buffer.toString();
    }

    /**
     * 创造获取排行榜指令*
     */
    public final String buildGetTop10(String user, int topType) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }

        // topType is passed through unchecked as decimal text; RequestSender looks for the
        // gettop10 text in a request to handle an empty reply.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("gettop10").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("toptype").append(':').append(topType).append(';');

        return buffer.toString();
    }

    /**
     * 发表消息*
     */
    public final String buildSendMsg(String user, String msgto, String msg) throws ProtocolException
    {
        //判断user
        if (user == null || user.length() == 0)
        {
            throw new ProtocolException("User name is null or its length is zero!");
        }

        // Only user is checked; msgto and msg are appended as given, so a null becomes the text
        // null and an empty one yields msgto:; or msg:;.
        buffer.setLength(0);
        buffer.append("cmd").append(':').append("sendmsg").append(';');
        buffer.append("user").append(':').append(user).append(';');
        buffer.append("msgto").append(':').append(msgto).append(';');
        buffer.append("msg").append(':').append(msg).append(';');

        return buffer.toString();
    }
}
