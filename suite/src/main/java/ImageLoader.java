import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from the suite's JAR.
 */
public final class ImageLoader{
    public static Image load(String path){
        try{
            return Image.createImage(path);
        }catch(IOException e){
            System.out.println("no image " + path);
            return null;
        }
    }
}
