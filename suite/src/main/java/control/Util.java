/*
 * Loads the resource pack once, in init, into a table of text by id. Texts, int tables and sprites
 * are then served through a lazy cache keyed by the full id, and the id's high byte chooses how
 * the text or file becomes a value. Sounds and binaries bypass the cache and are opened as raw
 * streams. Each record store holds one game record under a name built from the store number. The
 * remaining static helpers format text, keep the current font for drawString, draw random numbers
 * and sleep. init must run before any resource getter, because load reads the pack table.
 */
package control;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Resources by their packed ids (high byte = type: 0x21/0x61 text, 0x02/0x22 sprite,
 * 0x25 int table, 0x42 font, 0x43 binary, 0x2B sound), record stores, JAD properties,
 * text helpers, drawing, random and sleep.
 *
 * Our resource pack: texts and int tables are lines "id=value" in /control/pack.txt
 * (a text value may hold "\n"; an int table is a comma-separated list); sprites,
 * sounds and binaries are files /control/&lt;id&gt;.png, .wav, .bin.
 */
public final class Util
{
	public static int textOffset;

	/**
	 * Pack values by Integer id, with each literal \n already turned into a newline; null until
	 * init runs.
	 */
	private static Hashtable pack;
	/**
	 * Parsed values by Integer id. Only non-null results are stored, so a sprite that fails to
	 * load is tried again on the next request.
	 */
	private static final Hashtable cache = new Hashtable();
	/**
	 * Ids collected by queue. loadQueued loads them and finishLoading forgets the list, while the
	 * cache keeps the values until release.
	 */
	private static final Vector queued = new Vector();
	private static final Hashtable fonts = new Hashtable();
	private static Font font = Font.getDefaultFont();
	private static final Random random = new Random();

	// reads the whole pack; the argument (4) is not needed for it
	public static void init(int unused)
	{
		pack = new Hashtable();
		try
		{
			InputStreamReader in = new InputStreamReader(
				Util.class.getResourceAsStream("/control/pack.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			// Lines are split on '\n' by hand. trim drops a trailing '\r' and spaces, and a last
			// line with no newline is still handled when read returns -1.
			do
			{
				c = in.read();
				if (c == '\n' || c == -1)
				{
					String s = line.toString().trim();
					int eq = s.indexOf('=');
					// Skips lines with no '=', an empty key or a leading '#'. A non-numeric key
					// makes parseInt throw, and the catch turns that into a RuntimeException.
					if (eq > 0 && !s.startsWith("#"))
					{
						pack.put(new Integer(Integer.parseInt(s.substring(0, eq))),
							replace(s.substring(eq + 1), "\\n", "\n"));
					}
					line.setLength(0);
				}
				else
				{
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("pack: " + e);
		}
	}

	// ** resources

	public static void queue(int id)
	{
		queued.addElement(new Integer(id));
	}

	public static void loadQueued()
	{
		for (int i = 0; i < queued.size(); i++)
		{
			preload(((Integer) queued.elementAt(i)).intValue());
		}
	}

	public static void finishLoading()
	{
		queued.removeAllElements();
	}

	public static void preload(int id)
	{
		load(id);
	}

	public static void release(int id)
	{
		cache.remove(new Integer(id));
	}

	public static void mapResource(int fontId, int dataId)
	{
		// Every font id maps to the same small bold proportional font.
		fonts.put(new Integer(fontId), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	}

	private static Object load(int id)
	{
		Integer key = new Integer(id);
		Object value = cache.get(key);
		if (value == null)
		{
			String text = (String) pack.get(key);
			// id >>> 24 takes the type byte without sign extension, so 0x21000005 gives 0x21.
			// Types with no case here, such as font, binary and sound, yield null.
			switch (id >>> 24)
			{
				case 0x21:
				case 0x61:
					value = text;
					break;
				case 0x25:
					value = text == null ? null : parseInts(text);
					break;
				case 0x02:
				case 0x22:
					try
					{
						// The file name is the id in decimal, so 0x02000001 loads
						// /control/33554433.png. Any failure leaves value null.
						value = new Ui(Image.createImage("/control/" + id + ".png"));
					}
					catch (Exception e)
					{
						value = null;
					}
					break;
			}
			if (value != null)
			{
				cache.put(key, value);
			}
		}
		return value;
	}

	private static int[] parseInts(String text)
	{
		Vector values = new Vector();
		int start = 0;
		// Numbers are split on commas and trimmed: "3, 4" gives {3, 4}, a trailing comma adds
		// nothing, an empty string gives an empty array, and an empty field such as "1,,2" throws
		// NumberFormatException.
		while (start < text.length())
		{
			int end = text.indexOf(',', start);
			if (end < 0)
			{
				end = text.length();
			}
			values.addElement(new Integer(Integer.parseInt(text.substring(start, end).trim())));
			start = end + 1;
		}
		int[] ints = new int[values.size()];
		for (int i = 0; i < ints.length; i++)
		{
			ints[i] = ((Integer) values.elementAt(i)).intValue();
		}
		return ints;
	}

	public static String getString(int id)
	{
		return (String) load(id);
	}

	public static Object resolveText(int id)
	{
		return getString(id);
	}

	public static int[] getInts(int id)
	{
		return (int[]) load(id);
	}

	public static Ui getSprite(int id)
	{
		return (Ui) load(id);
	}

	public static InputStream openStream(int id)
	{
		// Only the sound type 0x2B maps to .wav; every other id opens .bin, and a missing file
		// makes getResourceAsStream return null.
		String ext = (id >>> 24) == 0x2B ? ".wav" : ".bin";
		return Util.class.getResourceAsStream("/control/" + id + ext);
	}

	public static void setLanguage(int index)
	{
	}

	// the index-th comma-separated number of list; 0 when there is none
	public static int parseToken(String list, int index)
	{
		int[] ints = parseInts(list);
		return index < ints.length ? ints[index] : 0;
	}

	// ** record stores, one record each

	private static String storeName(int store)
	{
		return "control-" + store;
	}

	public static boolean hasRecord(int store)
	{
		try
		{
			// Opening with create false throws for a missing store, which the catch reports as no
			// record.
			RecordStore rs = RecordStore.openRecordStore(storeName(store), false);
			boolean has = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return has;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static byte[] readRecord(int store, int record)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName(store), false);
			byte[] data = rs.getRecord(record);
			rs.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			// Any failure, including a missing store or record, returns an empty array rather than
			// null.
			return new byte[0];
		}
	}

	public static void writeRecord(int store, int record, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName(store), true);
			// Record ids start at 1. In an empty store, writing record 1 finds 0 >= 1 false and
			// adds a record, which gets id 1; later writes overwrite it. Errors are dropped.
			if (rs.getNumRecords() >= record)
			{
				rs.setRecord(record, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void deleteRecord(int store)
	{
		try
		{
			// Deletes the whole store, not one record; deleting a missing store throws and is
			// ignored.
			RecordStore.deleteRecordStore(storeName(store));
		}
		catch (Exception e)
		{
		}
	}

	// ** descriptor

	public static String getAppProperty(MIDlet midlet, String key)
	{
		// An empty key returns null without asking the MIDlet.
		return key.length() == 0 ? null : midlet.getAppProperty(key);
	}

	public static boolean parseFlag(String value)
	{
		// Accepts "1", or "true" in any case; null and every other value give false.
		return value != null && (value.equals("1") || value.toLowerCase().equals("true"));
	}

	// ** text

	// fills each %U of text in turn
	public static String format(String text, String[] values)
	{
		int at;
		// Each pass searches from the start, so values fill the %U markers in order. Extra values
		// are ignored and extra markers stay in the text.
		for (int i = 0; i < values.length && (at = text.indexOf("%U")) >= 0; i++)
		{
			text = text.substring(0, at) + values[i] + text.substring(at + 2);
		}
		return text;
	}

	// replaces each match; an empty search string changes nothing
	public static String replace(String text, String from, String to)
	{
		int at;
		if (from.length() == 0 || (at = text.indexOf(from)) < 0)
		{
			return text;
		}
		// Recurses on the text after each match, so inserted text is never searched again:
		// replace("a\\nb", "\\n", "\n") yields a, a newline, then b.
		return text.substring(0, at) + to + replace(text.substring(at + from.length()), from, to);
	}

	public static String prepareText(String text)
	{
		return text;
	}

	public static String[] toArray(Vector items)
	{
		String[] array = new String[items.size()];
		items.copyInto(array);
		return array;
	}

	// ** drawing

	public static void setFont(int id)
	{
		Font f = (Font) fonts.get(new Integer(id));
		// An id that was never mapped falls back to the default font.
		font = f == null ? Font.getDefaultFont() : f;
	}

	public static Font getFont()
	{
		return font;
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		// The font is set on every call because the Graphics may still carry another font from
		// earlier drawing.
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	// ** misc

	public static int random(int n)
	{
		// >>> 1 clears the sign bit, so the result lies in 0..n-1. n must be positive, since 0
		// throws ArithmeticException.
		return (random.nextInt() >>> 1) % n;
	}

	public static void sleep(long ms)
	{
		try
		{
			// An interrupt ends the sleep early without notice.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void setPaused(boolean isPaused)
	{
	}
}
