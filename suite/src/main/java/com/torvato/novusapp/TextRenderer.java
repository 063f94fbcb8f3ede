/*
 * Draws game text from per-language resources on a 176x220 screen. setLanguage must run first: it
 * loads a byte table in which each byte indexes charMap and each string ends at a byte of zero or
 * less, plus a table of short offsets giving where each string id starts. Widths come from the
 * system font in 16.16 fixed point. Single-line drawing follows anchor bits, while the wrapping
 * methods break at the last space and draw each line twice to give a shadow. Scan state such as
 * textPos and charAdvance lives in shared instance fields, so calls must not interleave.
 */
package com.torvato.novusapp;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public static String	charMap;

	public static Font   font;
	public static int[]  charWidths;
	public static int    lineHeight;

	int  languageIndex;
	String[] textFiles;
	String[] textOffsetFiles;

	int scrollOffset;

	int xOffset;
	int yOffset;
	int lineWidth;
	int lineBreakIndex;
	boolean endOfText;
	int charIndex;
	int textWidth;
	int lineStart;
	int lineEnd;
	int drawY;
	int centerOffset;
	int textPos;
	int charAdvance;
	char[] charBuf;
	int loopIndex;
	int dataLength;

	byte[]  textData;
	short[] textOffsets;

	static
	{
		// Each text byte is an index into this string, so byte 109 is the space that the wrapping
		// methods break at.
		charMap      = "!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc /'0123456789-#*@| ";
		font         = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// In this class only zero versus nonzero is read: entries 126 and 127 are zero, and
		// fitLength and measureFit treat those bytes as forced line breaks.
		charWidths   = new int[]{ 8, 3, 7, 7, 3, 3, 4, 3, 6, 8, 10, 10, 10, 10, 10, 10, 10, 11, 7, 9, 10, 11, 12, 10, 11, 10, 10, 10, 10, 10, 10, 10, 12, 10, 10, 10, 10, 8, 8, 8, 9, 8, 10, 8, 5, 6, 8, 5, 13, 8, 8, 8, 8, 8, 8, 5, 8, 8, 12, 8, 8, 8, 3, 5, 10, 10, 10, 10, 10, 10, 10, 10, 10, 6, 6, 10, 10, 10, 10, 10, 10, 10, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 8, 5, 10, 5, 10, 10, 10, 10, 10, 10, 10, 10, 8, 10, 10, 12, 0, 0 };
		lineHeight   = 12;
	}
	
	public TextRenderer()
	{
		charBuf = new char[2];
		
		loopIndex    = 0;
		languageIndex = 0;
		dataLength   = 0;
		textData     = null;
		textOffsets  = null;
		textFiles      = new String[]{ "english.mbg", "french.mbg", "italian.mbg",  "german.mbg","spanish.mbg" };
		textOffsetFiles = new String[]{ "english.mbgt", "french.mbgt", "italian.mbgt",  "german.mbgt", "spanish.mbgt" };
		scrollOffset = 0;
	}
	
	public final void setLanguage(int language)
	{
		languageIndex = language;
		// Must run before any measuring or drawing, which index textOffsets and textData directly;
		// language must be 0 to 4.
		loadTextData(textFiles[languageIndex]);
		loadTextOffsets(textOffsetFiles[languageIndex]);
	}
	
	public final void advanceScroll()
	{
		// Adds 128 modulo 4096, so the offset returns to 0 after 32 calls.
		scrollOffset = (scrollOffset+128) & 0xFFF;
	}
	
	public final void drawScrolling(Graphics graphics, int string, int x, int y, int width, int depth)
	{
		drawShadowedText(graphics, string, x, y, width, depth);
		advanceScroll();
	}
	
	public final void drawShadowedText(Graphics graphics, int string, int x, int y, int size, int color)
	{
		yOffset = 0;
		xOffset = 0;
		
		// Bit 2 lowers text half a line (6 pixels), bit 1 centers it, bit 8 right-aligns it and
		// bit 32 raises it a full line; bits 8 and 32 are tested later and so win over 1 and 2.
		// With bit 1 and a 60-pixel string, drawing starts 30 pixels left of x.
		if ((size & 2) != 0)
			yOffset = lineHeight>>1;
		
		if ((size & 1) != 0)
			xOffset = -(getLineWidth(string)>>1);
		
		if ((size & 8) != 0)
			xOffset = -getLineWidth(string);
		
		if ((size & 32) != 0)
			yOffset = -lineHeight;
		
		// The shadow is drawn first, 2 pixels right and down, so the colored text covers it.
		drawLineAt(graphics, string, x + 2 + xOffset, y + 2 + yOffset, GameEngine.shadowColor);
		drawLineAt(graphics, string, x + xOffset, y + yOffset, color);
	}
	
	/** Text entry id of the table in yellow with its shadow, placed by Graphics-style anchor bits. */
	public final void drawString(TextRenderer table, int id, int x, int y, int anchor, Graphics graphics)
	{
		// Measures and draws with table's loaded strings and scratch fields, not this instance's.
		table.drawShadowedText(graphics, id, x, y, anchor, 4);
	}
	
	public final int stringWidth(int id)
	{
		return getLineWidth(id);
	}
	
	public final int getLineWidth(int lineIndex)
	{
		textPos = textOffsets[lineIndex];
		lineWidth = 0;
		
		try
		{
			while (textData[textPos]>0)
			{
				charMap.getChars(textData[textPos],textData[textPos]+1,charBuf,0);
				// Advances are summed in 16.16 fixed point and shifted back once at the end, so
				// the result is truncated.
				charAdvance = font.charWidth(charBuf[0])<<16;
				lineWidth+=charAdvance;
				textPos++;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
		return lineWidth>>16;
	}
	
	public final int fitLength(int lineIndex, int start, int width)
	{
		endOfText = false;
		// textPos is absolute in textData, but the returned break index is relative to the
		// string's start offset.
		textPos = textOffsets[lineIndex] + start;
		lineWidth = 0;
		lineBreakIndex = start;
		
		try
		{
			// The width test runs before a character is added, so the character that crosses the
			// limit is still counted; the break stays at the last space seen.
			while (textData[textPos]>0 && lineWidth<(width<<16))
			{
				// A zero-width byte is an explicit break: returning here leaves endOfText false,
				// so drawWrapped continues just past it.
				if (charWidths[textData[textPos]]<<16 == 0)
					return textPos - textOffsets[lineIndex];
				
				charMap.getChars(textData[textPos],textData[textPos]+1,charBuf,0);
				charAdvance = font.charWidth(charBuf[0])<<16;
				
				if (textData[textPos] == 109)
					lineBreakIndex = textPos-textOffsets[lineIndex];
				lineWidth+=charAdvance;
				textPos++;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
		// Reaching the terminator within width ends the text and moves the break to the
		// terminator. With "AB CD", where "AB C" reaches the width, the loop stops before D and
		// the break stays at index 2, the space.
		if (textData[textPos]<=0 && lineWidth>>16<=width)
		{
			endOfText = true;
			lineBreakIndex = textPos - textOffsets[lineIndex];
		}
		
		return lineBreakIndex;
	}
	
	public final int measureFit(int lineIndex, int start, int width)
	{
		endOfText = false;
		textPos = textOffsets[lineIndex] + start;
		lineWidth = 0;
		lineBreakIndex = start;
		
		try
		{
			while (textData[textPos]>0 && lineWidth<(width<<16))
			{
				if (charWidths[textData[textPos]]<<16 == 0)
					return textPos-textOffsets[lineIndex];

				charMap.getChars(textData[textPos],textData[textPos]+1,charBuf,0);
				charAdvance = font.charWidth(charBuf[0])<<16;
				if (textData[textPos] == 109)
					lineBreakIndex = textPos-textOffsets[lineIndex];
				lineWidth+=charAdvance;
				textPos++;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		
		if (textData[textPos]<=0 && lineWidth>>16<=width)
		{
			endOfText = true;
			lineBreakIndex = textPos-textOffsets[lineIndex];
		}
		
		// Sums pixel widths from start up to but not including the break, giving the width
		// drawWrappedCentered centers by.
		textWidth =  0;
		try
		{
			for (charIndex=textOffsets[lineIndex]+start;charIndex<textOffsets[lineIndex]+lineBreakIndex;charIndex++)
			{
				charMap.getChars(textData[charIndex],textData[charIndex]+1,charBuf,0);
				textWidth+=font.charWidth(charBuf[0]);
			}
		}
		catch (Exception e){}
		
		return lineBreakIndex;
	}
	
	public final boolean drawWrapped(Graphics graphics, int lineIndex, int x, int y, int width, int height, int linespacing, int color, int size, int scrollDummy)
	{
		endOfText = false;
		lineStart =  0;
		lineEnd   =  0;
		// drawTextLines anchors glyphs at their bottom, so the first baseline sits one line
		// spacing below y, shifted by scrollDummy.
		drawY    =  y+linespacing+scrollDummy;
		while (!endOfText)
		{
			lineEnd = fitLength(lineIndex,lineStart,width);
			graphics.setClip(x, y, width, height);
			drawTextLines(graphics,lineIndex,lineStart,lineEnd,x+1,drawY+1,GameEngine.shadowColor,size);
			drawTextLines(graphics,lineIndex,lineStart,lineEnd,x,drawY,color,size);
			drawY+=linespacing;
			// Starting one past the break drops the space or break marker from the next line.
			lineStart = lineEnd+1;
		}
		
		// Reset the clip to the full screen
		graphics.setClip(0, 0, 176, 220);
		// drawY is now one spacing past the last line; false means the text ran beyond height,
		// compared against height alone rather than y plus height.
		if (height<drawY)
			return false;
		
		return true;
	}
	
	public final boolean drawWrappedCentered(Graphics graphics, int lineIndex, int x, int y, int width, int height, int linespacing, int color, int size, int scrollDummy)
	{
		endOfText = false;
		lineStart =  0;
		lineEnd   =  0;
		drawY    =  y+linespacing+scrollDummy;
		centerOffset = 0;
		while (!endOfText)
		{
			lineEnd = measureFit(lineIndex,lineStart,width);
			// Centers across the whole 176-pixel screen and then adds x, so a 100-pixel line gets
			// an offset of 38.
			centerOffset = (176-textWidth)>>1;
			graphics.setClip(x, y, width, height);
			drawTextLines(graphics,lineIndex,lineStart,lineEnd,x+1+centerOffset,drawY+1,GameEngine.shadowColor,size);
			drawTextLines(graphics,lineIndex,lineStart,lineEnd,x+centerOffset,drawY,color,size);
			drawY+=linespacing;
			lineStart = lineEnd+1;
		}
		
		// Reset the clip to the full screen
		graphics.setClip(0, 0, 176, 220);
		if (height<drawY)
			return false;
		
		return true;
	}
	
	public final void drawTextLines(Graphics graphics, int lineIndex, int start, int length, int x, int y, int color, int alignment)
	{
		textPos      = textOffsets[lineIndex]+start;
		// endChar is inclusive, so a line from 0 to break 2 draws three bytes, the space included.
		int endChar      = length+textOffsets[lineIndex];
		int curX = x<<16;
		
		try
		{
			while (textData[textPos]>0 && textPos<=endChar)
			{
				charMap.getChars(textData[textPos],textData[textPos]+1,charBuf,0);
				charAdvance = font.charWidth(charBuf[0])<<16;
				
				// Rows outside -16..235 draw nothing but still advance curX.
				if (y>=-16 && y<236)
				{
					// Set color
					switch (color)
					{
						// Codes 0 to 4 give black, red, green, cyan and yellow; any other value
						// keeps the color already set on graphics.
						case 0:
							graphics.setColor(0,0,0);
							break;
						case 1:
							graphics.setColor(255,0,0);
							break;
						case 2:
							graphics.setColor(0,255,0);
							break;
						case 3:
							graphics.setColor(0,255,255);
							break;
						case 4:
							graphics.setColor(255,255,0);
							break;
					}
					
					// Bytes 126 and 127, the zero-width entries, advance without drawing; each
					// glyph is centered in its advance cell.
					if (textData[textPos]<126)
						graphics.drawString(charMap.substring(textData[textPos],textData[textPos]+1),(curX+(charAdvance>>1))>>16,y,Graphics.BOTTOM|Graphics.HCENTER);
				}
				
				curX+=charAdvance;
				textPos++;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	public final void drawLineAt(Graphics graphics, int lineIndex, int x, int y, int c)
	{
		textPos = textOffsets[lineIndex];
		int curX = x<<16;

		try
		{
			// This loop stops on a byte of zero or less, the same terminator as getLineWidth.
			while (textData[textPos]>0)
			{
				charMap.getChars(textData[textPos],textData[textPos]+1,charBuf,0);
				charAdvance = font.charWidth(charBuf[0])<<16;

				// The clip is reset to the whole screen for every character, so no earlier clip
				// limits this text.
				graphics.setClip(0, 0, 176, 220);

				// Set color
				switch (c)
				{
					case 0:
						graphics.setColor(0,0,0);
						break;
					case 1:
						graphics.setColor(255,0,0);
						break;
					case 2:
						graphics.setColor(0,255,0);
						break;
					case 3:
						graphics.setColor(0,255,255);
						break;
					case 4:
						graphics.setColor(255,255,0);
						break;
				}

				// Unlike drawTextLines, only byte 127 is skipped here, and glyphs are
				// left-anchored at curX.
				if (textData[textPos]<127)
					graphics.drawString(charMap.substring(textData[textPos],textData[textPos]+1),(curX)>>16,y,Graphics.BOTTOM|Graphics.LEFT);

				curX+=charAdvance;
				textPos++;
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	private void loadTextData(String fileName)
	{
		// Load file
		try
		{
			InputStream is = getClass().getResourceAsStream("/" + fileName);
			DataInputStream dis = new DataInputStream(is);

			// The file holds a big-endian short count followed by that many bytes; on any failure
			// the error is printed and loading stops.
			dataLength = dis.readShort();
			textData = new byte[dataLength];

			// dataLength and loopIndex are shared with loadTextOffsets, which overwrites them.
			for (loopIndex=0;loopIndex<dataLength;loopIndex++)
				textData[loopIndex] = dis.readByte();


			dis.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadTextOffsets(String fileName)
	{
		try
		{
			InputStream is = getClass().getResourceAsStream("/" + fileName);
			DataInputStream dis = new DataInputStream(is);
			
			// Same layout with short entries; each entry is the textData index where that string
			// id begins, so offsets stay within the signed short range.
			dataLength = dis.readShort();
			textOffsets = new short[dataLength];
			
			for (loopIndex=0;loopIndex<dataLength;loopIndex++)
				textOffsets[loopIndex] = dis.readShort();
			

			dis.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
