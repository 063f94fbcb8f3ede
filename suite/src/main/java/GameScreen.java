import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screen GameMidlet shows. The game itself is not in the first commit, so this screen only
 * joins what is there: it loads the sounds, shows lines of the string table with the key map's
 * labels, plays a sound on the fire key, keeps a looping sound that pausing stops and resuming
 * starts again, toggles sound, and quits through shutdown, which keeps the sound settings.
 */
public class GameScreen extends SoundCanvas implements Runnable
{
	public static final int defaultScreenMode = 0;

	public static boolean paused = false;
	public static boolean running = false;
	public static int lastSound = -1;

	// Sound IDs: 4 exists on both the tone and the MIDI path, 5 is the looping one.
	private static final int FIRE_SOUND = 4;
	private static final int LOOP_SOUND = 5;

	// First field of the settings record shutdown writes, which marks the store at the next start.
	private static final String SETTINGS = "GameScreen";

	private GameMidlet midlet;

	// The lines the screen shows, made from the string table
	private String[] text;

	public GameScreen(GameMidlet midlet)
	{
		this.midlet = midlet;
		loadSettings();
		loadSounds();
		makeText();
		running = true;
		playSound(LOOP_SOUND, true);
		new Thread(this).start();
	}

	/**
	 * Reads the whole resource; names come without the leading "/". Null when it is missing.
	 */
	public static byte[] readResource(String name)
	{
		try
		  {
			  InputStream in = GameMidlet.instance.getClass().getResourceAsStream("/" + name);
			  ByteArrayOutputStream out = new ByteArrayOutputStream();
			  int b;
			  while ((b = in.read()) != -1)
			    out.write(b);
			  in.close();
			  return out.toByteArray();
		  }
		catch (Exception e) { }
		return null;
	}

	private void makeText()
	{
		text = new String[] {
			GameMidlet.formatString(0, new String[] {keyLabels[0], keyLabels[1], keyLabels[2], keyLabels[3]}),
			GameMidlet.formatString(1, new String[] {keyLabels[4], keyLabels[5], keyLabels[6], keyLabels[7]}),
			GameMidlet.formatString(2, new String[] {keyLabels[8]}),
			GameMidlet.formatString(3, new String[] {keyLabels[9], GameMidlet.getString(soundOn ? 4 : 5)}),
			GameMidlet.getString(6)};
	}

	/**
	 * Watches the pause flag: pausing stops the sound, resuming starts the looping one again.
	 */
	public void run()
	{
		boolean wasPaused = false;
		while (running)
		  {
			  if (paused != wasPaused)
			    {
				    wasPaused = paused;
				    if (paused)
				      stopSound();
				    else if (lastSound >= 0)
				      playSound(lastSound, true);
			    }
			  try
			    {
				    Thread.sleep(50);
			    }
			  catch (InterruptedException e)
			    {
				    return;
			    }
		  }
	}

	protected void keyPressed(int key)
	{
		handleKey(key);
		if (key == keyFive)
		  playSound(FIRE_SOUND, false);
		else if (key == keyZero)
		  {
			  if (soundOn)
			    stopSound();
			  soundOn = !soundOn;
			  if (soundOn && lastSound >= 0)
			    playSound(lastSound, true);
			  makeText();
			  repaint();
		  }
		else if (key == -7)
		  {
			  midlet.destroyApp(true);
			  midlet.notifyDestroyed();
		  }
	}

	protected void hideNotify()
	{
		paused = true;
	}

	protected void showNotify()
	{
		paused = false;
	}

	public void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.setFont(smallBoldFont);
		for (int i = 0; i < text.length; i++)
		  g.drawString(text[i], 4, 4 + i * (smallBoldFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Stops the sound and the screen, and keeps the sound settings in the record store name.
	 */
	public void shutdown(String name)
	{
		stopSound();
		running = false;
		try
		  {
			  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			  DataOutputStream out = new DataOutputStream(bytes);
			  out.writeUTF(SETTINGS);
			  out.writeBoolean(soundOn);
			  out.writeBoolean(musicOn);
			  byte[] record = bytes.toByteArray();
			  RecordStore store = RecordStore.openRecordStore(name, true);
			  if (store.getNumRecords() == 0)
			    store.addRecord(record, 0, record.length);
			  else
			    store.setRecord(1, record, 0, record.length);
			  store.closeRecordStore();
		  }
		catch (Exception e) { }
	}

	/**
	 * The store's name is known only to shutdown, so the settings record is found by its first field.
	 */
	private static void loadSettings()
	{
		try
		  {
			  String[] names = RecordStore.listRecordStores();
			  for (int i = 0; names != null && i < names.length; i++)
			    {
				    RecordStore store = RecordStore.openRecordStore(names[i], false);
				    try
				      {
					      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					      if (in.readUTF().equals(SETTINGS))
					        {
						        soundOn = in.readBoolean();
						        musicOn = in.readBoolean();
					        }
				      }
				    catch (Exception e) { }
				    store.closeRecordStore();
			    }
		  }
		catch (Exception e) { }
	}
}
