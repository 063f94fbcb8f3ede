package com.torvato.novusapp;

/** The common base of the game screens. */
public abstract class BaseScreen
{
}
