/*
 * Sends queued requests to one server URL by HTTP POST on a single low-priority background thread,
 * which the constructor starts. Each reply string goes to the TankGameCanvas queued with its
 * request. enqueue appends to two parallel Vectors under the object lock and notifies. run waits
 * on that same lock, removes the head pair and calls sendRequest outside the lock, so new requests
 * can be queued while one is in flight. Requests therefore go out one at a time, in the order they
 * were accepted.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 发送网络请求
 */
public final class RequestSender implements Runnable
{

    private String serverUrl;                       //服务器地址
    /**
     * Index-aligned with listenerQueue: element i of that queue receives the reply to element i
     * here. Both are added and removed together under the object lock.
     */
    private Vector requestQueue = new Vector();     //请求队列
    private Vector listenerQueue = new Vector();    //请求数据返回后的监听队列
    /**
     * Connection*
     */
    public HttpConnection connection = null;
    public DataOutputStream outStream = null;
    public DataInputStream inStream = null;

    /**
     * 构造函数*
     */
    public RequestSender(String serverUrl)
    {
        this.serverUrl = serverUrl;
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        // This loop never exits, so each RequestSender keeps one thread alive for the life of the
        // application.
        thread.start();
    }

    /**
     * 将请求加入队列
     * hasTopPriority  为true且队列不为空时，本次请求被丢弃*
     */
    public final synchronized void enqueue(String request, TankGameCanvas listener, boolean hasTopPriority) throws IOException
    {
        // A top-priority request is accepted only into an empty queue; a dropped one is never sent
        // and its listener is never called.
        if (hasTopPriority && requestQueue.size() > 0)
        {
            //队列不为空，丢弃本次请求
            return;
        }
        else
        {
            //将请求加入队列
            requestQueue.addElement(request);
            listenerQueue.addElement(listener);
            //唤醒发送请求的线程。
            notify();
        }
    }

    /**
     * 线程，发送请求。
     */
    public final void run()
    {

        String request;
        TankGameCanvas listener;
        long time;
        while (true)
        {
            synchronized (this)
            {
                // The loop re-checks the queue after every wake-up, and an interrupt is ignored so
                // the thread simply waits again.
                while (requestQueue.size() == 0)
                {
                    try
                    {
                        //等待发送请求的消息唤醒它
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                request = (String) requestQueue.elementAt(0);
                listener = (TankGameCanvas) listenerQueue.elementAt(0);
                requestQueue.removeElementAt(0);
                listenerQueue.removeElementAt(0);
            }
            time = System.currentTimeMillis();
            sendRequest(request, listener);
            System.out.println("Time used:" + (System.currentTimeMillis() - time));
        }
    }

    /**
     * 发出url请求，包含设置connection.
     */
    private void sendRequest(String request, TankGameCanvas listener)
    {
        // With request cmd:LogOn;user:u1;passwd:p1; the log line shows passwd:*** followed by the
        // closing ';'. The offset 7 is the length of passwd:, and text after the password is kept
        // only when a ';' follows it.
        System.gc();
        byte[] tmpByteArr = null;

        //日志中不输出密码
        String loggedRequest = request;
        int passwdStart = request.indexOf("passwd:");
        if (passwdStart != -1)
        {
            int passwdEnd = request.indexOf(';', passwdStart);
            loggedRequest = request.substring(0, passwdStart + 7) + "***" + (passwdEnd != -1 ? request.substring(passwdEnd) : "");
        }
        System.out.println("send request:" + loggedRequest);

        String responseStr = null;
        //连接过程
        try
        {
            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            outStream = connection.openDataOutputStream();

            //请求字符串以writeUTF的格式发送
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.writeUTF(request);
            d.close();
            out.close();
            tmpByteArr = out.toByteArray();

            outStream.write(tmpByteArr);
            outStream.flush();


            //开始接收服务器数据
            inStream = new DataInputStream(connection.openInputStream());
            tmpByteArr = null;
            // getLength returns -1 when the server sends no content length, which selects the
            // byte-by-byte branch below.
            int tmpByteArrLength = (int) connection.getLength();
            System.out.println("tmpByteArrLength:" + tmpByteArrLength);

            if (tmpByteArrLength < 0)
            {
                //长度未知时逐字节读到流结束
                ByteArrayOutputStream tmpBao = new ByteArrayOutputStream();
                int character;
                while ((character = inStream.read()) != -1)
                {
                    tmpBao.write((byte) character);
                }
                tmpByteArr = tmpBao.toByteArray();
                tmpBao.close();
            }
            else
            {
                tmpByteArr = new byte[tmpByteArrLength];
                // readFully throws EOFException if fewer bytes arrive than announced; the catch
                // then shows the failure and responseStr stays null.
                inStream.readFully(tmpByteArr);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(tmpByteArr);
            DataInputStream d2 = new DataInputStream(in);

            responseStr = d2.readUTF();

            d2.close();
            System.out.println("responseStr:" + responseStr);
        }
        catch (Exception e)
        {
            // Any failure from opening to readUTF lands here, and responseStr keeps its null, so
            // the null check below runs as well.
            MessageAlert.showMessage("连接服务器失败" + e.getMessage());
        }
        finally
        {
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
                if (outStream != null)
                {
                    outStream.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
                System.gc();
            }
            catch (Exception e2)
            {
            }
        }

        if (responseStr == null)
        {
            MessageAlert.showMessage("没有得到服务器响应.可能手机网络不畅通.");
            return;
        }

        // An empty gettop10 reply first shows a notice on the listener and then still reaches
        // onServerMessage with the empty string.
        if (request.indexOf("gettop10") != -1 && responseStr.length() == 0)
        {
            //gettop10协议，返回排行榜内容为空时
            listener.showMessage("当前没有任何排行榜信息");
        }
        // Called on this sender thread, not on the display thread.
        listener.onServerMessage(responseStr);
    }
}
