/*
 * Parses server replies of the form name:value;name:value; into one table and returns values by
 * name. parseResponse clears and refills the table on each call, so getValue sees only the most
 * recently parsed reply. The single lazily created instance means each parse replaces what every
 * caller reads.
 */
package unnamed;

import java.util.Hashtable;

public final class ResponseParser
{

    private static ResponseParser instance;
    private Hashtable values;

    private ResponseParser()
    {
        values = new Hashtable(15);
    }

    /**
     * 单例
     */
    public static final ResponseParser getInstance()
    {
        if (instance == null)
        {
            instance = new ResponseParser();
        }
        return instance;
    }

    /**
     * 解析服务器返回的数据，格式为 name:value;name:value;
     */
    public final void parseResponse(String s)
    {
        values.clear();

        // Trace for a:1;b:2; gives a→1 and b→2, then start becomes 8, past the last index, and the
        // loop stops. Text after the final ';' is ignored, an empty string leaves the table empty
        // and a repeated name keeps its last value.
        int start = 0;
        int s1 = s.indexOf(":", start);
        int s2;
        for (s2 = s.indexOf(";", start); s2 != -1; s2 = s.indexOf(";", start))
        {
            String name = s.substring(start, s1);
            // Only the first ':' of a pair splits it, so x:b:c; stores b:c under x. A pair with no
            // ':' makes one of the substring calls throw StringIndexOutOfBoundsException.
            String value = s.substring(s1 + 1, s2);
            values.put(name, value);
            start = s2 + 1;
            if (start > s.length() - 1)
            {
                break;
            }
            s1 = s.indexOf(":", start);
        }
    }

    /**
     * 解析出返回字串内容, "strarr" 的值按 | 拆分成字符串数组*
     */
    public final Object getValue(String s) throws ProtocolException
    {
        Object result = null;
        String temp;
        if ((temp = (String) values.get(s)) != null)
        {

            if (s.equals("strarr"))
            {
                int i = 0;
                int j = 0;
                int count = 0;
                int s1;
                // Counts the '|' separators; each element is the text before one, so x|y| gives
                // two and x|y gives one.
                while ((s1 = temp.indexOf("|", i)) != -1)
                {
                    count++;
                    i = s1 + 1;
                    if (i > temp.length() - 1)
                    {
                        break;
                    }
                }
                // Text after the last '|' is dropped, so x|y yields only x, an empty value yields
                // an empty array and || yields two empty strings.
                String[] parts = new String[count];
                i = 0;
                for (int i1 = 0; i1 < parts.length && (s1 = temp.indexOf("|", i)) != -1; i1++)
                {
                    parts[i1] = temp.substring(i, s1);
                    i = s1 + 1;
                    if (i > temp.length() - 1)
                    {
                        break;
                    }
                }
                result = parts;
            }
            else
            {
                // Every name other than strarr comes back as the raw String.
                result = temp;
            }
        }
        else
        {
            // A missing name is reported as a ProtocolException rather than a null result.
            throw new ProtocolException("The parameter is not valid to this command.");
        }
        return result;
    }
}
