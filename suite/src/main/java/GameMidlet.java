/*
 * Starts the game: the constructor records the single instance, loads the localized string table,
 * then builds a GameScreen and makes it the current display, so strings exist before the screen is
 * created. The lifecycle callbacks only flip GameScreen's static paused and running flags. Static
 * helpers look strings up by index and fill in "%U" placeholders.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	private static GameScreen screen = null;

	public static GameMidlet instance;
	public static String[] strings;

	public GameMidlet()
	{
		// Must run before loadStrings, which opens the resource through instance's class.
		instance = this;
		loadStrings("/lang.dat");
		screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(screen);
	}

	public void startApp()
	{
		GameScreen.paused = false;
	}

	public void pauseApp()
	{
		GameScreen.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		if (screen != null)
		  screen.shutdown("Aleste");
		GameScreen.running = false;
	}
	
	/**
	 * Expects a big-endian int count followed by that many modified-UTF strings, as
	 * DataInputStream reads them. Any exception is swallowed, leaving strings null or with
	 * trailing null entries.
	 */
	public static void loadStrings(String filepath)
	{
		InputStream resstrm = null;
		DataInputStream din = null;
		try
		  {
			  resstrm = instance.getClass().getResourceAsStream(filepath);
			  din = new DataInputStream(resstrm);			

			  int nstrings = din.readInt();
			  strings = new String[nstrings];

			  for (int i = 0; i < strings.length; i++)
			    strings[i] = din.readUTF();
		  }
		catch (Exception e) { }
		finally
		  {
			  try
			    {
				  // Closing the DataInputStream also closes the stream it wraps, so only one of
				  // the two is closed.
				  if (din != null)
				    din.close();
				  else if (resstrm != null)
				    resstrm.close();
			    }
			  catch (Exception e) { }
		  }
	}

	public static String getString(int id)
	{
		// An id outside the loaded table throws ArrayIndexOutOfBoundsException.
		return strings[id];
	}

	// Each "%U" in the string is replaced by the next argument, in order
	public static String formatString(int id, String[] args)
	{
		String string = new String(getString(id));
		String replaceString = "%U";

		// Both branches have the same effect. For example, "Score %U of %U" with {"5", "9"}
		// becomes "Score 5 of 9". Extra arguments are ignored, and placeholders left without an
		// argument stay as "%U".
		if (args.length == 1)
		  string = replaceFirst(string, replaceString, args[0]);
		else
		  for (int i = 0; i < args.length; i++)
			string = replaceFirst(string, replaceString, args[i]);

		return string;
	}

	/**
	 * Replaces only the first match, so "a%Ub%U" with "X" gives "aXb%U". If there is no match,
	 * original is returned unchanged.
	 */
	public static String replaceFirst(String original, String toReplace, String replacement)
	{
		String replaced = "";
		int pos = 0;
		if ((pos = original.indexOf(toReplace)) != -1)
		  replaced = original.substring(0, pos) + replacement + original.substring(pos + toReplace.length());
		else
		  replaced = original;
		return replaced;
	}
}
