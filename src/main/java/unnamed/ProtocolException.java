/*
 * Checked exception that only passes its message to Exception.
 */
package unnamed;

/**
 * 命令字符串或服务器响应不合协议时抛出
 */
public final class ProtocolException extends Exception
{

    public ProtocolException(String message)
    {
        super(message);
    }
}
