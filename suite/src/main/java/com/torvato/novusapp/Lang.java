package com.torvato.novusapp;

/** The loaded text table the lander draws from (the same TextRenderer as Texts.table). */
public final class Lang
{
	static TextRenderer strings;
}
