package ru.newedge.stab;

/**
 * The title menus' names for the music calls; hands them on to Navigator.
 */
public class DeviceControl
{
    public static void setMode(int id)        { Navigator.loadMusic(id); }

    public static void setVisible(boolean on) { Navigator.setActive(on); }

    public static void clearMode(int id)      { Navigator.unload(id); }
}
