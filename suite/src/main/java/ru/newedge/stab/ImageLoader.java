package ru.newedge.stab;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the .dat image packs. Our plain pack format: an int count, then per entry an int length
 * and that many bytes of PNG. next() steps to the next entry; load() makes an Image of the current
 * one, transform 2 giving the mirrored copy.
 */
public class ImageLoader
{
    private static DataInputStream in;
    private static byte[] data;

    /** Opens a pack; skip entries are passed over first. */
    public static void open(String path, int skip)
    {
        try
        {
            in = new DataInputStream(ImageLoader.class.getResourceAsStream(path));
            in.readInt();
            for (int i = 0; i < skip; i++)  next();
        }
        catch (IOException e)
        {
            STABMIDlet.log("ImageLoader: " + path + " " + e);
        }
    }

    public static void next()
    {
        try
        {
            data = new byte[in.readInt()];
            in.readFully(data);
        }
        catch (IOException e)
        {
            STABMIDlet.log("ImageLoader: " + e);
        }
    }

    public static Image load(int transform)
    {
        Image image = Image.createImage(data, 0, data.length);
        if (transform == 2)
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                                      javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
        return image;
    }

    public static void release()
    {
        try { in.close(); } catch (IOException e) { }
        in = null;
        data = null;
    }
}
