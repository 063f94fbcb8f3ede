package control;

import javax.microedition.lcdui.Graphics;

/**
 * The in-level HUD: the score kept with the progress (one point per finished level) and a bar of the way from the start to the finish.
 */
public final class Hud
{
	public static int progress;

	public static void update(int dt)
	{
		// the bar is worked out when painted
	}

	public static void paint(Graphics g)
	{
		int x = ((int[]) World.actors[0][0][0])[5] - World.startX;
		int w = World.viewWidth - 4;
		g.setColor(0xffffff);
		g.drawRect(World.viewX + 2, World.viewY + 2, w, 3);
		g.fillRect(World.viewX + 2, World.viewY + 2, Math.max(0, Math.min(w, (int) ((long) w * x / (World.endX - World.startX)))), 3);
	}
}
