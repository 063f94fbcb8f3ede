import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The bomb-puzzle game's main canvas, with only what M and SoundPlayer use: it starts M's loader,
 * shows the loading progress, then a menu of the LocalizedText entries whose action the first
 * commit holds (help, about, sound, vibrate, language, quit). The game itself (new game, continue,
 * high scores) is not in the first commit.
 */
public final class a extends Canvas implements Runnable {

	public static Displayable canvas;
	public static boolean savedGame;
	public static int av;
	// Loading steps done: the progress shown, and what M prints after "Game loaded "
	public static int loadedSteps;

	// Y, M, w, V and X count one step each, and SoundPlayer.loadSounds one per MIDI track.
	private static final int STEPS = 6;

	private static boolean loaded, quit;
	private static int[] menu;
	private static int selected;
	// Lines of the text page shown, or null while the menu is shown
	private static Vector page;
	// The copyright line wrapped for the loading screen
	private static Vector copyright;
	private static int top;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public a() {
		canvas = this;
		AppContext.activity = this;
		Hardware.display = Display.getDisplay(M.instance);
		new Thread(M.instance).start();
	}

	public static boolean hasStore(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name))
				return true;
		return false;
	}

	// Strings, and the copyright line wrapped for the loading screen
	public static void loadStrings() {
		copyright = AppContext.activity.show(new int[] {LocalizedText.copyright});
		AppContext.activity.loadingStep();
	}

	// Sound player
	public static void startSoundPlayer() {
		new SoundPlayer();
		AppContext.activity.loadingStep();
	}

	// Sounds
	public static void loadSounds() {
		SoundPlayer.loadSounds();
		AppContext.activity.loadingStep();
	}

	// Menu: ids 49 and 50 are vibrate on and off
	public static void buildMenu() {
		menu = new int[] {LocalizedText.help, LocalizedText.about, LocalizedText.soundOn, 49,
				LocalizedText.languageMenu, LocalizedText.quit};
		AppContext.activity.loadingStep();
	}

	// Shows the menu and starts the loop that plays pending sounds
	public static void showMenu() {
		loaded = true;
		AppContext.activity.loadingStep();
		new Thread(AppContext.activity).start();
	}

	public void loadingStep() {
		loadedSteps++;
		repaint();
	}

	public void run() {
		while (!quit) {
			SoundPlayer.triggerSound();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void keyPressed(int key) {
		if (!loaded)
			return;
		int action = getGameAction(key);
		if (page != null) {
			if (key == KEY_POUND)
				page = null;
			else if (action == UP && top > 0)
				top--;
			else if (action == DOWN && top < page.size() - 1)
				top++;
		} else if (action == UP) {
			selected = (selected + menu.length - 1) % menu.length;
		} else if (action == DOWN) {
			selected = (selected + 1) % menu.length;
		} else if (action == FIRE) {
			select(menu[selected]);
		}
		repaint();
	}

	private void select(int entry) {
		if (entry == LocalizedText.help) {
			page = show(new int[] {LocalizedText.helpGuide, LocalizedText.aimDesc, LocalizedText.controlsLabel,
					LocalizedText.controlCamera, LocalizedText.controlUp, LocalizedText.controlDown,
					LocalizedText.controlLeft, LocalizedText.controlRight, LocalizedText.controlCenter});
		} else if (entry == LocalizedText.about) {
			page = show(new int[] {LocalizedText.copyright, LocalizedText.moreInfo});
		} else if (entry == LocalizedText.soundOn) {
			if (SoundPlayer.soundEnabled)
				SoundPlayer.stopSound();
			SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
			SoundPlayer.pendingSound = 2;
		} else if (entry == 49) {
			SoundPlayer.vibrationEnabled = !SoundPlayer.vibrationEnabled;
			SoundPlayer.pendingSound = 3;
		} else if (entry == LocalizedText.languageMenu) {
			LocalizedText.language = (LocalizedText.language + 1) % 5;
		} else if (entry == LocalizedText.quit) {
			quit = true;
			M.instance.destroyApp(true);
		}
	}

	private String label(int entry) {
		if (entry == LocalizedText.soundOn && !SoundPlayer.soundEnabled)
			entry = LocalizedText.soundOff;
		else if (entry == 49 && !SoundPlayer.vibrationEnabled)
			entry = 50;
		return LocalizedText.getString(entry);
	}

	// Wraps the texts to the screen's width, one page of lines
	private Vector show(int[] ids) {
		Vector lines = new Vector();
		top = 0;
		int width = getWidth() - 8;
		for (int i = 0; i < ids.length; i++) {
			String text = LocalizedText.getString(ids[i]);
			int start = 0;
			while (start < text.length()) {
				int end = text.length();
				while (font.substringWidth(text, start, end - start) > width) {
					int space = text.lastIndexOf(' ', end - 1);
					end = space > start ? space : end - 1;
				}
				lines.addElement(text.substring(start, end));
				start = end;
				while (start < text.length() && text.charAt(start) == ' ')
					start++;
			}
		}
		return lines;
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight(), line = font.getHeight() + 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		if (!loaded) {
			g.drawString(LocalizedText.getString(LocalizedText.loading), w / 2, h / 2 - line, Graphics.TOP | Graphics.HCENTER);
			g.drawRect(8, h / 2, w - 17, 6);
			g.fillRect(8, h / 2, (w - 16) * loadedSteps / STEPS, 7);
			for (int i = 0; copyright != null && i < copyright.size(); i++)
				g.drawString((String) copyright.elementAt(i), w / 2, h - 2 - (copyright.size() - 1 - i) * line, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (page != null) {
			for (int i = top; i < page.size(); i++)
				g.drawString((String) page.elementAt(i), 4, 4 + (i - top) * line, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x000000);
			g.fillRect(0, h - line, w, line);
			g.setColor(0xFFFFFF);
			g.drawString(LocalizedText.getString(0), 4, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int y = (h - menu.length * line) / 2;
			for (int i = 0; i < menu.length; i++, y += line) {
				if (i == selected) {
					g.fillRect(0, y, w, line);
					g.setColor(0x000000);
				}
				g.drawString(label(menu[i]), w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
			}
		}
	}
}
