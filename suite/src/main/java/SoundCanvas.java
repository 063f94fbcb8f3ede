/*
 * A full-screen canvas base that chooses, once in its static initializer, a sound back end and a
 * device key layout. If the javax.microedition.media Player class loads, sounds come from MIDI
 * players; otherwise they come from Nokia Sound objects built from tone files. loadSounds must run
 * before playSound. playSound, stopSound and isPlaying share one current sound or player, so
 * starting a new sound stops the previous one. The key fields map logical keys to device key codes
 * and to on-screen labels.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundCanvas extends FullCanvas
{
	public static boolean musicOn = true;
	public static boolean soundOn = true;

	public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int screenMode = GameScreen.defaultScreenMode;
	public static int keyZero, keyOne, keyTwo, keyThree, keyFour, keyFive, keySix, keySeven, keyEight, keyNine;
	public static String[] keyLabels;
	
	private static Sound[] sounds;
	private static Sound currentSound;
	private static Player[] players;
	private static Player currentPlayer;
	/**
	 * Final and set only by the class probe below, so the back-end choice never changes at run
	 * time.
	 */
	private static final boolean mediaApiAvailable;
	
	private static boolean is3650;
	private static boolean isNGage;
	private static boolean isSX1;

	static
	{
		boolean temp = false;
		try
		  {
			  Class.forName("javax.microedition.media.Player");
			  temp = true;
		  }
		catch (ClassNotFoundException e) { }
		mediaApiAvailable = temp;

		String platform = System.getProperty("microedition.platform");
		// The property can be null. Lowercasing makes the substring checks case-insensitive, which
		// is why the N-Gage needle is lowercased too.
		if (platform != null)
		  platform = platform.trim().toLowerCase();
		if (platform != null)
		  {
			  isSX1 = platform.indexOf("sx1") != -1;
			  is3650 = platform.indexOf("3650") != -1;
			  isNGage = platform.indexOf("NokiaN-Gage".toLowerCase()) != -1;
		  }
		else
		  {
			  isSX1 = is3650 = isNGage = false;
		  }
		
		// Device-specific key layout; 999 marks a key that is not mapped
		if (is3650)
		  {
			  // keyLabels follows the order keyTwo, keyEight, keyFour, keySix, keyOne, keyThree,
			  // keySeven, keyNine, keyFive, keyZero. Keys set to 999 are labelled with key
			  // combinations instead of a single key.
			  keyLabels = new String[] {"1", "3", "2", "*", "1+2", "1+*", "2+3", "3+*", "#", "0"};
			  keyOne = 999;
			  keyThree = 999;
			  keySeven = 999;
			  keyNine = 999;
			  keyTwo = Canvas.KEY_NUM1;
			  keyEight = Canvas.KEY_NUM3;
			  keyFour = Canvas.KEY_NUM2;
			  keySix = KEY_STAR;
			  keyFive = KEY_POUND;
			  keyZero = Canvas.KEY_NUM0;
		  }
		else if (isSX1)
		  {
			  // On this layout keyTwo and keyEight are unmapped, and they are labelled with
			  // arrows.
			  keyLabels = new String[] {"/\\", "\\/", "2", "7", "1", "6", "3", "8", "5", "0"};
			  keyOne = Canvas.KEY_NUM1;
			  keyThree = Canvas.KEY_NUM6;
			  keySeven = Canvas.KEY_NUM3;
			  keyNine = Canvas.KEY_NUM8;
			  keyTwo = 999;
			  keyEight = 999;
			  keyFour = Canvas.KEY_NUM2;
			  keySix = Canvas.KEY_NUM7;
			  keyFive = Canvas.KEY_NUM5;
			  keyZero = Canvas.KEY_NUM0;
		  }
		else
		  {
			  keyLabels = new String[] {"2", "8", "4", "6", "1", "3", "7", "9", "5", "0"};
			  keyOne = Canvas.KEY_NUM1;
			  keyThree = Canvas.KEY_NUM3;
			  keySeven = Canvas.KEY_NUM7;
			  keyNine = Canvas.KEY_NUM9;
			  keyTwo = Canvas.KEY_NUM2;
			  keyEight = Canvas.KEY_NUM8;
			  keyFour = Canvas.KEY_NUM4;
			  keySix = Canvas.KEY_NUM6;
			  keyFive = Canvas.KEY_NUM5;
			  keyZero = Canvas.KEY_NUM0;
		  }
	}

	public void onFocusChanged(boolean hasFocus) { }
	
	public void loadSounds()
	{
		if (!mediaApiAvailable)
		  {
		    // Sound IDs 0 to 4 map directly to tone resources 0.ott to 4.ott.
		    sounds = new Sound[5];
		    for (int i = 0; i < sounds.length; i++)
		      {
			      sounds[i] = new Sound(GameScreen.readResource(i + ".ott"), Sound.FORMAT_TONE);
		      }
		  }
		else
		  {
			  try
			    {
				    // MIDI players hold sound IDs 4 and up
				    players = new Player[11];
				    for (int i = 0; i < players.length; i++)
				      {
					      // Sound ID n loads n.mid, so players[0] holds 4.mid and players[10]
					      // holds 14.mid. An exception partway leaves the later entries null.
					      players[i] = Manager.createPlayer(new ByteArrayInputStream(GameScreen.readResource((i + 4) + ".mid")), "audio/midi");
				      }
			    }
			  catch (Exception e) { }
		  }
	}

	public static void handleKey(int key)
	{

	}
	
	public static void playSound(int soundID, boolean loop)
	{
		// The looping ID is recorded before the mute and pause check, so it is kept even when
		// nothing plays.
		if (loop)
		  GameScreen.lastSound = soundID;
		
		if (!SoundCanvas.soundOn || GameScreen.paused)
		  return;
		try
		  {
			  if (!mediaApiAvailable)
			    {
			      // On the tone path, loop is ignored and each sound plays once. IDs 5 and up are
			      // silent.
			      if (soundID < sounds.length)
				    {
					    stopSound();
					    currentSound = sounds[soundID];
				        currentSound.play(1);
				    }
			    }
			  else
			    {
				    // On the MIDI path, IDs below 4 are silent. For example, soundID 6 selects
				    // players[2], which holds 6.mid.
				    if (soundID >= 4)
				      {
				        stopSound();
				        currentPlayer = players[soundID - 4];
				        // A loop count of -1 repeats until the player is stopped.
				        currentPlayer.setLoopCount(loop ? -1 : 1);
				        currentPlayer.realize();
				        currentPlayer.prefetch();
				        // Rewinds after realize and prefetch, so a reused player starts from the
				        // beginning instead of where it stopped.
				        currentPlayer.setMediaTime(0);
				        currentPlayer.start();
				      }
			    }
		  }
		catch (Exception e) { }
	}
	
	public boolean isPlaying()
	{
		// The tone path always reports false.
		if (!mediaApiAvailable)
		  return false;
		else
		  {
			  if (currentPlayer != null)
			    return currentPlayer.getState() == Player.STARTED;
			  else
			    return false;
		  }
	}
	
	public static void stopSound()
	{
		if (!mediaApiAvailable)
		  {
			  // The sound is stopped and cleared only while it is playing. A finished sound stays
			  // as currentSound.
			  if ((currentSound != null) && (currentSound.getState() == Sound.SOUND_PLAYING))
			    {
	                currentSound.stop();
	                currentSound = null;
			    }
		  }
		else
		  {
		    try
		      {
			      if (currentPlayer != null)
			        {
			          currentPlayer.stop();
			          currentPlayer = null;
			        }
		      }
		    catch (Exception e) { }
		  }
	}

	public void onVisibilityChanged(boolean visible) { }
	public void paint(Graphics g) { }
}
