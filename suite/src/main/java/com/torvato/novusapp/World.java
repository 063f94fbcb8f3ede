package com.torvato.novusapp;

/** The lander's world settings: turn count, level mode, particle kind and view rectangle. */
public final class World
{
	static int turnCounter;
	static int levelMode;
	static final int smokeParticle = 0;
	static int viewOffset, viewWidth = 176, viewHeight = 220;
}
