/*
 * Splits the text at each '\n' into paragraphs, then fills each paragraph's lines word by word,
 * starting a new line when the font measures the next word as overflowing the width.
 */
package ru.newedge.stab;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines no wider than a width in pixels, at spaces and at '\n'.
 */
public class TextWrapper
{
    public static String[] wrap(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets a trailing '\n' produce a final empty line; for example, "a\n" gives "a" and
        // "". An empty text gives one empty line.
        while (start <= text.length())
        {
            int nl = text.indexOf('\n', start);
            String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
            String line = "";
            int i = 0;
            while (i < para.length())
            {
                int sp = para.indexOf(' ', i);
                String word = sp < 0 ? para.substring(i) : para.substring(i, sp);
                i = sp < 0 ? para.length() : sp + 1;
                String next = line.length() == 0 ? word : line + " " + word;
                // The check needs a non-empty line, so a word wider than the width still gets a
                // line of its own rather than being split.
                if (line.length() > 0 && font.stringWidth(next) > width)
                {
                    lines.addElement(line);
                    line = word;
                }
                else line = next;
            }
            lines.addElement(line);
            if (nl < 0)  break;
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
