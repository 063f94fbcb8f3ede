package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * Draws sprites centred on screen points, ground tiles at world points, and numbers. The camera
 * is the world point shown at the screen centre (88, 110).
 */
final class SpriteRenderer
{
	int camX, camY;

	void setCenter(int x, int y)
	{
		camX = x - 88;
		camY = y - 110;
	}

	void setCamera(int x, int y)
	{
		setCenter(x, y);
	}

	void drawSprite(Graphics g, SpriteSet s, int x, int y, int frame, int flip)
	{
		s.draw(g, x - (s.width >> 1), y - (s.height >> 1), frame, 0, flip);
	}

	void drawFrame(Graphics g, SpriteSet s, int x, int y, int frame, int flip)
	{
		drawSprite(g, s, x, y, frame, flip);
	}

	/** A tile at a world point, top-left, drawn on the canvas being painted. */
	void queueTile(SpriteSet s, int x, int y, int frame, int flip)
	{
		s.draw(Game.canvasGraphics, x - camX, y - camY, frame, 0, flip);
	}

	/** The number's digits centred on x, standing on y. */
	void drawNumber(int value, int x, int y, Graphics g)
	{
		g.setFont(TextRenderer.font);
		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(value), x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
