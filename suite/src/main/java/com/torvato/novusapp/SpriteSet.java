package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A strip of equal frames in one image. */
final class SpriteSet
{
	Image image;
	int width, height;

	SpriteSet(String path, int frameWidth)
	{
		try
		{
			image = Image.createImage(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		width = frameWidth;
		height = image.getHeight();
	}

	/** Draws a frame with its top-left corner at x, y; flip 1 mirrors it horizontally. */
	void draw(Graphics g, int x, int y, int frame, int row, int flip)
	{
		g.drawRegion(image, frame * width, row * height, width, height,
				flip == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
