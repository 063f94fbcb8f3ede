/*
 * Shows a splash or store-link screen. loadResources loads the logo, sizes the message area and
 * stores an application property as storeUrl. render paints the screen each time it is called.
 * openStoreUrl switches to the message layout and, on a select press, asks the platform to open
 * storeUrl.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen
{
	static Image logoImage;
	static int screenState = 1;
	static int frameCounter;
	public static String storeUrl;
	static boolean urlRequested;
	
	public static final void loadResources()
	{
		try
		{
			logoImage   = Image.createImage("/thq-logo_gmgw.png");
		}
		catch(Exception e){}
		
		screenState = 1;
		
		setupLayout();
		
		try
		{ 
			((MIDlet)NovusMidlet.instance).getAppProperty("GMG_Property_1");  
		}
		catch(Exception _ex) { }
		
		try
		{ 
			((MIDlet)NovusMidlet.instance).getAppProperty("GMG_Property_2");  
		}
		catch(Exception _ex) { }
		
		try
		{ 
			((MIDlet)NovusMidlet.instance).getAppProperty("GMG_Property_3");  
		}
		catch(Exception _ex) { }

		try
		{ 
			// Left null when the property is absent or the lookup throws.
			storeUrl = ((MIDlet)NovusMidlet.instance).getAppProperty("GMG_Property_4");
		}
		catch(Exception _ex){ }
	}
	
	private static void setupLayout()
	{
		ScreenRenderer.setMessageArea(2, 156, 172, 0x2C);
		ScreenRenderer.setMessage(143, 0x00);
	}
	
	public static final void openStoreUrl()
	{
		// Once set, render draws the message instead of the prompt.
		urlRequested = true;
		
		ScreenRenderer.setMessageArea(2, 56, 172, 0xA4);
		ScreenRenderer.setMessage(143, 0x00);
		
		if(urlRequested)
		{
			if(GameEngine.backRequested())
				Settings.showStore = false;
			
			if(GameEngine.selectRequested())
			{
				try
				{
					((MIDlet)NovusMidlet.instance).platformRequest (storeUrl) ;
					// Cleared only after platformRequest returns without throwing.
					GameEngine.running = false;
				}
				catch (Exception error)
				{
					error.printStackTrace();
				}
			}
		}
	}
	
	public static final void render(Graphics graphics)
	{
		graphics.setColor(0x00);
		graphics.fillRect(0, 0, 176, 220);

		graphics.setColor(255,255,255);
		graphics.fillRect(0, 0, 176, 32);
		
		// 88 is half the 176-pixel width, so a 100-pixel-wide logo is drawn from x 38.
		graphics.drawImage(logoImage, 88-(logoImage.getWidth()>>1), 2, Graphics.TOP|Graphics.LEFT);
		
		// The 511 mask keeps the counter in 0..511, wrapping 511 back to 0.
		frameCounter = (frameCounter+1)&511;
		
		if((urlRequested) && (screenState == 4))
			ScreenRenderer.drawMessage(graphics);
		
		try
		{
			if (screenState != 4)
			{
				if (urlRequested)
					ScreenRenderer.drawMessage(graphics);
				else
					ScreenRenderer.drawPrompt(graphics);
			}
		}
		catch(Exception e){}
		
		GameEngine.softKeys.draw(graphics, 2, 0);
		
	}
}
