package com.torvato.novusapp;

/** Set while the "more games" store screen shows. */
public final class Settings
{
	static boolean showStore;
}
