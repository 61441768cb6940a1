import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: a folder of that name on the classpath, such as /oe.pak/x.spr. Entry names
 * begin with '/'. Text entries are UTF-8 with a byte-order mark, which getText drops.
 */
public final class PackArchive
{
    private final String path;

    public PackArchive(String path, boolean cached)
    {
        this.path = path;
    }

    /**
     * The entry's bytes, or null when the pack has no such entry.
     */
    public byte[] getData(String name)
    {
        InputStream in = getClass().getResourceAsStream(path + name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The entry decoded as an image, or null when it is missing or not an image.
     */
    public Image getImage(String name)
    {
        byte[] data = getData(name);
        if (data == null)
        {
            return null;
        }
        try
        {
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The entry as text, decoded by GameCanvas.decodeUtf8, which drops the leading mark.
     */
    public String getText(String name)
    {
        byte[] data = getData(name);
        if (data == null)
        {
            return null;
        }
        return GameCanvas.decodeUtf8(data, 0, data.length);
    }

    /**
     * 0 when the pack holds the entry, -1 when it does not.
     */
    public int findEntry(String name)
    {
        return getData(name) == null ? -1 : 0;
    }
}
