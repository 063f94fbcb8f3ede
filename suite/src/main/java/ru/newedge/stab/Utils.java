package ru.newedge.stab;

public class Utils
{
    /** 0..n-1, from the engine's random source. */
    public static int randomInt(int n)
    {
        return Engine.nextRandom(n);
    }
}
