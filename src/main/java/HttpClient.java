import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one URL at a time on its own thread and reports to GameCanvas.handleNetworkState: 0 when
 * the request starts, 2 with the percentage as bytes arrive, 1 when the reply is complete, 3 with
 * the status for an HTTP error and 101 when the connection fails.
 */
public final class HttpClient implements Runnable
{
    private GameCanvas listener;
    private String url;
    private String response;
    private int progress;

    public void setListener(GameCanvas listener)
    {
        this.listener = listener;
    }

    public void request(String url)
    {
        this.url = url;
        response = null;
        progress = 0;
        new Thread(this).start();
    }

    /**
     * The last complete reply as text, or null before one has arrived.
     */
    public String getResponse()
    {
        return response;
    }

    public int getProgress()
    {
        return progress;
    }

    public void run()
    {
        listener.handleNetworkState(0, 0);
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection) Connector.open(encode(url, ""));
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK)
            {
                connection.close();
                listener.handleNetworkState(3, status);
                return;
            }
            long length = connection.getLength();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
                if (length > 0)
                {
                    progress = (int) (out.size() * 100 / length);
                    listener.handleNetworkState(2, progress);
                }
            }
            in.close();
            connection.close();
            progress = 100;
            response = new String(out.toByteArray(), "UTF-8").trim();
        }
        catch (Exception e)
        {
            listener.handleNetworkState(101, 0);
            return;
        }
        listener.handleNetworkState(1, 0);
    }

    /**
     * The characters that would end or change a query value, which encode also escapes in a
     * posted name or message.
     */
    static final String VALUE_RESERVED = "#%&+=?";

    /**
     * Percent-encodes, as UTF-8, the characters a URL cannot carry as they are: spaces, controls,
     * everything outside ASCII, and those in reserved.
     */
    static String encode(String text, String reserved)
    {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try
        {
            bytes = text.getBytes("UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++)
        {
            int b = bytes[i] & 0xff;
            if (b <= 0x20 || b >= 0x7f || reserved.indexOf(b) >= 0)
            {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            } else
            {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }
}
