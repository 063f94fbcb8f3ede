package com.torvato.novusapp;

/** The loaded text table the shooter draws from (the same TextRenderer as Lang.strings). */
public final class Texts
{
	static TextRenderer table;
}
