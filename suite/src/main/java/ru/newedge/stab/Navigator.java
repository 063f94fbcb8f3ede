package ru.newedge.stab;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and jingles: ids 0 menu, 1-3 area music, 4 boss, 5 results, 6 trophy, 7 medal, each
 * /snd<id>.wav (silent placeholders). Players are created on load and closed on unload; nothing
 * plays while inactive. A phone without a sound device simply stays silent (errors are dropped).
 */
public class Navigator
{
    private static Player[] players = new Player[8];
    private static boolean active;
    private static int current = -1;

    public static void loadMusic(int id)
    {
        if (players[id] != null)  return;
        try
        {
            players[id] = Manager.createPlayer(Navigator.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
            players[id].realize();
        }
        catch (Throwable e)
        {
            players[id] = null;
        }
    }

    public static void loadSound(int id)      { loadMusic(id); }

    public static void setActive(boolean on)
    {
        if (active && !on)  stop();
        if (!active && on && current >= 0 && players[current] != null)
        {
            try { players[current].start(); } catch (Throwable e) { }
        }
        active = on;
    }

    public static void play(int id, boolean loop)
    {
        if (!active)  return;
        stop();
        current = id;
        try
        {
            players[id].setLoopCount(loop ? -1 : 1);
            players[id].start();
        }
        catch (Throwable e)
        {
        }
    }

    public static void stop()
    {
        if (current >= 0 && players[current] != null)
        {
            try { players[current].stop(); } catch (Throwable e) { }
        }
    }

    public static void stopAll()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                try { players[i].stop(); } catch (Throwable e) { }
            }
        }
    }

    /** Closes a track. */
    public static void unload(int id)
    {
        if (players[id] != null)  players[id].close();
        players[id] = null;
        if (current == id)  current = -1;
    }

    /** Picks the track playing resumes with. */
    public static void pick(int id)           { current = id; }

    /** Plays id; area is the stage's area track, which it replaces. */
    public static void play(int id, int area, boolean loop) { play(id, loop); }
}
