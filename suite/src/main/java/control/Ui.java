/*
 * Runs one screen at a time, chosen by mode. The show methods set the mode, title, items and
 * sprites, reset the selection and ask for a full repaint. handleKeys reads keys on tick events
 * for the active screen. paintScreen draws the background, the first sprite, the title, the body
 * for the mode and the soft-key labels. The settings stream holds only the best score. Instances
 * wrap one image drawn by anchor.
 */
package control;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens GameControl shows (splash, lists, pages, dialogs, messages, captions,
 * soft-key labels), the settings and score save, and, as instances, the sprite type.
 */
public final class Ui
{
	public static String pleaseWaitText, loadingText;
	public static String trackText, scoreText, livesText, timesText, onText;
	public static String trace = "";

	/**
	 * show sets fullRepaint; paintHud clears hudDirty after drawing the strip.
	 */
	public static boolean fullRepaint, hudDirty, messageActive;
	/**
	 * dialogResult is -1 when no dialog is open and 0 while a kind-2 page shows. messageStatus
	 * goes from 0 to -2000000000 when a message is dismissed.
	 */
	public static int dialogResult = -1, focusIndex, messageStatus, selectedIndex;

	/**
	 * NONE, the first mode, paints nothing but the soft-key labels.
	 */
	private static final int NONE = 0, LIST = 1, PAGE = 2, TEXT = 3, MESSAGE = 4, CAPTION = 5;
	private static final int BACKGROUND = 0x000030, FOREGROUND = 0xffffff, HIGHLIGHT = 0xf2b700;

	private static int mode = NONE, pageKind, splashTime;
	private static String title, text, line;
	private static String[] items;
	private static int[] menuKeys;
	private static Ui[] sprites;
	private static int boundsX, boundsY, boundsW;

	// settings
	private static int bestScore;

	// ** the sprite type

	private final Image image;

	Ui(Image image)
	{
		this.image = image;
	}

	public void draw(Graphics g, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}

	// ** events

	public static boolean splashEvent(int eventId, int param, Object data)
	{
		switch (eventId)
		{
			case -2000000007:
				splashTime = 0;
				break;
			case -2000000009:
				// Param is added each tick, so with 50 per tick the splash ends on the 41st tick
				// (2050 > 2000), or at once on any pressed key.
				splashTime += param;
				if (splashTime > 2000 || GameControl.pressedKeys != 0)
				{
					GameControl.currentScreen = -1;
				}
				break;
			case -2000000010:
			{
				Graphics g = (Graphics) data;
				paintFrame(g, 0);
				g.setColor(FOREGROUND);
				Util.setFont(1107297147);
				Util.drawString(g, pleaseWaitText, GameControl.screenWidth / 2,
					GameControl.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
				break;
			}
		}
		return true;
	}

	// whether the current screen takes keys and is painted: in level play only messages are
	private static boolean active()
	{
		// Messages and captions depend only on messageActive, so they can show during level play.
		if (mode == MESSAGE || mode == CAPTION)
		{
			return messageActive;
		}
		// Other screens hide while gameState is 2 and screen 1 or 6 is current.
		return mode != NONE && !(GameControl.gameState == 2
			&& (GameControl.currentScreen == 1 || GameControl.currentScreen == 6));
	}

	public static boolean handleKeys(int eventId, int param)
	{
		// Every path returns false, so the caller never treats keys as taken here.
		if (eventId != -2000000009 || !active())
		{
			return false;
		}
		switch (mode)
		{
			case LIST:
				if (GameControl.consumeKey(GameCanvas.UP))
				{
					// Adding length-1 keeps the value non-negative: from 0 of 3 items, (0+2)%3
					// gives 2, the last item.
					selectedIndex = (selectedIndex + items.length - 1) % items.length;
				}
				if (GameControl.consumeKey(GameCanvas.DOWN))
				{
					selectedIndex = (selectedIndex + 1) % items.length;
				}
				break;
			case PAGE:
				if (!select())
				{
					break;
				}
				if (pageKind == 1)
				{
					Sound.enabled = !Sound.enabled;
				}
				else if (pageKind == 2 && dialogResult >= 0)
				{
					// A kind-2 page clears dialogResult on the first select only, since it is then
					// -1.
					dialogResult = -1;
				}
				break;
			case MESSAGE:
			case CAPTION:
				if (select())
				{
					messageStatus = -2000000000;
				}
				break;
		}
		return false;
	}

	private static boolean select()
	{
		boolean fire = GameControl.consumeKey(16);
		// FIRE is consumed before the || so both keys are consumed in the same tick, and neither
		// stays pending for the next screen.
		return GameControl.consumeKey(0x400000) || fire;
	}

	public static boolean event(int eventId, int param, Object data)
	{
		return false;
	}

	public static void log(String message, boolean isError)
	{
		System.out.println(message);
	}

	public static String getScreenName()
	{
		return "" + GameControl.currentScreen;
	}

	public static String getTrace()
	{
		return trace;
	}

	// ** settings and scores

	public static void loadSettings(DataInputStream in) throws IOException
	{
		// Load and save must read and write the same single int in the same order.
		bestScore = in.readInt();
	}

	public static void saveSettings(DataOutputStream out) throws IOException
	{
		out.writeInt(bestScore);
	}

	public static void defaultSettings(String unused)
	{
		bestScore = 0;
	}

	public static void saveScore(int score, String gameTitle)
	{
		if (score > bestScore)
		{
			bestScore = score;
		}
	}

	// ** screens

	private static void show(int newMode, String newTitle, String[] newItems, Ui[] newSprites)
	{
		// show does not touch pageKind, text, line or menuKeys, so callers set those after it.
		mode = newMode;
		title = newTitle;
		items = newItems;
		sprites = newSprites;
		selectedIndex = 0;
		fullRepaint = true;
	}

	public static void showList(int kind, String[] list, Ui[] listSprites, int fontId, int fontId2, String listTitle)
	{
		show(LIST, listTitle, list, listSprites);
	}

	public static void showPage(int kind, int context, String pageTitle, Object unused, Ui[] pageSprites)
	{
		show(PAGE, pageTitle, null, pageSprites);
		pageKind = kind;
		if (kind == 2)
		{
			// Opening a kind-2 page starts dialogResult at 0, which handleKeys later turns to -1.
			dialogResult = 0;
		}
	}

	public static void showText(int kind, String body, Ui[] textSprites, int fontId, String textTitle)
	{
		show(TEXT, textTitle, null, textSprites);
		text = body;
	}

	public static void showMenu(String[] list, int[] keys, int fontId, Object unused)
	{
		show(LIST, null, list, null);
		menuKeys = keys;
	}

	public static String[] getMenuItems()
	{
		return items;
	}

	public static int[] getMenuKeys()
	{
		return menuKeys;
	}

	public static void setSelection(int index)
	{
		selectedIndex = index;
	}

	public static String selectedText()
	{
		// Valid only while a list or menu shows; pages and texts leave items null.
		return items[selectedIndex];
	}

	public static void setBounds(int x, int y, int w, int h, int anchor)
	{
		// Only the message box uses these: x is its centre, y its text top and w its width.
		boundsX = x;
		boundsY = y;
		boundsW = w;
	}

	public static void showMessage(String message)
	{
		show(MESSAGE, null, null, null);
		text = message;
		messageStatus = 0;
	}

	public static void showLevelCaption(String track, int fontId, String captionLine, boolean last, boolean hurt)
	{
		show(CAPTION, track, null, null);
		line = captionLine;
		messageStatus = 0;
	}

	// ** painting

	public static void paintFrame(Graphics g, int style)
	{
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, GameControl.screenWidth, GameControl.screenHeight);
		g.setColor(FOREGROUND);
	}

	public static void paintScreen(Graphics g)
	{
		int w = GameControl.screenWidth;
		Util.setFont(1107297147);
		Font font = Util.getFont();
		int y = 4;
		if (active())
		{
			if (mode == MESSAGE)
			{
				// The box is one font line plus 8 pixels high, starting 4 pixels above boundsY;
				// boundsX 88 with boundsW 120 spans 28 to 148. The early return skips the frame
				// and the soft-key labels, so the screen behind stays visible.
				int h = font.getHeight() + 8;
				g.setColor(0);
				g.fillRect(boundsX - boundsW / 2, boundsY - 4, boundsW, h);
				g.setColor(HIGHLIGHT);
				g.drawRect(boundsX - boundsW / 2, boundsY - 4, boundsW, h);
				Util.drawString(g, text, boundsX, boundsY, Graphics.HCENTER | Graphics.TOP);
				return;
			}
			paintFrame(g, 0);
			if (sprites != null && sprites[0] != null)
			{
				sprites[0].draw(g, w / 2, y, Graphics.HCENTER | Graphics.TOP);
			}
			g.setColor(HIGHLIGHT);
			if (title != null)
			{
				// The title starts at y 4 and the body 4 pixels below its last line.
				y = paintText(g, title, y) + 4;
			}
			g.setColor(FOREGROUND);
			switch (mode)
			{
				case LIST:
					for (int i = 0; i < items.length; i++)
					{
						g.setColor(i == selectedIndex ? HIGHLIGHT : FOREGROUND);
						Util.drawString(g, (i == selectedIndex ? "> " : "") + items[i], w / 2, y,
							Graphics.HCENTER | Graphics.TOP);
						y += font.getHeight();
					}
					break;
				case PAGE:
					// Kind 2 and any other unlisted kind draw an empty body.
					paintText(g, pageKind == 0 ? "Left/right: walk\nUp: jump\nRight soft key: menu"
						: pageKind == 1 ? "Sound: " + (Sound.enabled ? "on" : "off")
						: pageKind == 3 ? "Press any key" : "", y);
					break;
				case TEXT:
					paintText(g, text, y);
					break;
				case CAPTION:
					paintText(g, line, y);
					break;
			}
		}
		// Labels are drawn even when no screen is active.
		paintSoftKeyLabels(g);
	}

	// draws text centred, wrapped to the screen width; returns the y below it
	private static int paintText(Graphics g, String s, int y)
	{
		if (s == null)
		{
			return y;
		}
		Font font = Util.getFont();
		int max = GameControl.screenWidth - 8;
		Vector lines = new Vector();
		int start = 0;
		// Each newline splits the text into paragraphs. While a paragraph is too wide, the cut
		// moves back to the last space after start, or back one character if there is none. The
		// cut stops one character past start, so a single too-wide character still makes a line.
		while (start < s.length())
		{
			int end = s.indexOf('\n', start);
			if (end < 0)
			{
				end = s.length();
			}
			int cut = end;
			while (cut > start + 1 && font.substringWidth(s, start, cut - start) > max)
			{
				int space = s.lastIndexOf(' ', cut - 1);
				cut = space > start ? space : cut - 1;
			}
			lines.addElement(s.substring(start, cut));
			// The next line skips the newline or the space at the cut. For "ab cd" too wide, the
			// cut lands at 2, "ab" is drawn and the next line starts at 3. An empty paragraph adds
			// an empty line.
			start = cut == end ? end + 1 : (s.charAt(cut) == ' ' ? cut + 1 : cut);
		}
		for (int i = 0; i < lines.size(); i++)
		{
			Util.drawString(g, (String) lines.elementAt(i), GameControl.screenWidth / 2, y,
				Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight();
		}
		return y;
	}

	private static void paintSoftKeyLabels(Graphics g)
	{
		boolean swap = GameCanvas.swapSoftKeys;
		// When swapped, the right command's label is drawn on the left and the left command's on
		// the right.
		paintLabel(g, swap ? GameControl.rightCommand : GameControl.leftCommand, 2, Graphics.LEFT);
		paintLabel(g, swap ? GameControl.leftCommand : GameControl.rightCommand,
			GameControl.screenWidth - 2, Graphics.RIGHT);
	}

	private static void paintLabel(Graphics g, javax.microedition.lcdui.Command command, int x, int anchor)
	{
		if (command != null)
		{
			g.setColor(HIGHLIGHT);
			Util.drawString(g, command.getLabel(), x, GameControl.screenHeight - 2, anchor | Graphics.BOTTOM);
		}
	}

	public static void paintOverlay(Graphics g)
	{
	}

	public static void paintHud(Graphics g)
	{
		// The HUD fills the strip from the view's bottom to the screen's bottom and shows the
		// 1-based level number and Hud.progress.
		int h = GameControl.screenHeight - World.viewHeight;
		g.setColor(0);
		g.fillRect(0, World.viewHeight, GameControl.screenWidth, h);
		g.setColor(FOREGROUND);
		Util.setFont(1107297147);
		Util.drawString(g, trackText + " " + (GameControl.levelIndex + 1) + "  " + scoreText + " " + Hud.progress,
			2, GameControl.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		hudDirty = false;
	}

	// an actor as a flat box: [0] kind (0 player, 1 hazard), [1] width, [2] height in pixels
	public static void paintActor(Object[] actor, Graphics g)
	{
		int[] s = (int[]) actor[0];
		g.setColor(s[0] == 0 ? 0x40a0ff : 0xff3030);
		// Fields 5 and 6 are the world position; the box's bottom edge sits on screenY of field 6,
		// so the actor stands on that point.
		g.fillRect(World.screenX(s[5]), World.screenY(s[6]) - s[2], s[1], s[2]);
	}

	// ** per level and tick

	public static void reset()
	{
		// Clears any message state, so a new level starts with no message shown.
		messageActive = false;
		messageStatus = 0;
	}

	public static void update(int dt)
	{
	}
}
