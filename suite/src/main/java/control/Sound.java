/*
 * Caches one MMAPI WAV player per sound id in a table, created on first use, realized and
 * prefetched. Play starts it with a loop count and records it as current. Stop halts and rewinds
 * only that current player. Unload closes and removes one player.
 */
package control;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds by their packed ids (type 0x2B), played through MMAPI when enabled.
 */
public final class Sound
{
	public static boolean enabled;

	private static final Hashtable players = new Hashtable();
	private static Player current;

	private static Player get(int id)
	{
		Integer key = new Integer(id);
		Player player = (Player) players.get(key);
		// A failed load stores nothing, so the next play of that id tries to build the player
		// again.
		if (player == null)
		{
			InputStream in = null;
			try
			{
				in = Util.openStream(id);
				player = Manager.createPlayer(in, "audio/x-wav");
				player.realize();
				player.prefetch();
				players.put(key, player);
			}
			catch (Throwable e)
			{
				if (player != null)
				{
					player.close();
				}
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Throwable ignored)
					{
					}
				}
				player = null;
			}
		}
		return player;
	}

	public static void play(int id, int loops)
	{
		if (!enabled)
		{
			return;
		}
		Player player = get(id);
		if (player != null)
		{
			try
			{
				player.setLoopCount(loops);
				player.start();
				current = player;
			}
			catch (Throwable e)
			{
			}
		}
	}

	public static void stop()
	{
		if (current != null)
		{
			try
			{
				current.stop();
				// Rewinding makes the next play of this player start from the beginning.
				current.setMediaTime(0);
			}
			catch (Throwable e)
			{
			}
			current = null;
		}
	}

	public static void unload(int id)
	{
		Player player = (Player) players.remove(new Integer(id));
		if (player != null)
		{
			if (player == current)
			{
				// Clearing current first keeps stop from touching a closed player.
				current = null;
			}
			player.close();
		}
	}
}
