package ru.newedge.stab;

/**
 * The title menus' name for the game's one string table.
 */
public class Texts
{
    public static final String[] values = Strings.values;
}
