import javax.microedition.lcdui.Display;

/**
 * The handset's display, which SoundPlayer vibrates.
 */
public final class Hardware {
	public static Display display;
}
