/*
 * Breaks text into lines that fit a pixel width for a given Font. Characters are measured one at a
 * time; some marker characters force a break or count as zero width, and a width overflow starts a
 * new line unless the character is punctuation. The resulting lines are also printed to standard
 * output.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper2 {

    /**
     * ASCII separators plus the full-width comma, full stop, question mark, exclamation mark,
     * semicolon and ideographic comma; these may overflow the width instead of starting a line.
     */
    private static final char[] punctuation;

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        punctuation = new char[]{':', ',', '.', '?', '!', ' ', ';', '\uff0c', '\u3002', '\uff1f', '\uff01', '\uff1b', '\u3001'};
    }

    public static final String[] wrap(String text, Font f, int maxWidth) {
        return TextWrapper2.splitLines(text, f, maxWidth);
    }

    private static final String[] splitLines(String text, Font f, int maxWidth) {
        int lineWidth = 0;
        Vector<String> lines = new Vector<String>();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int charWidth = f.charWidth(c);
            // [, ] and ~ stay in the line but add no width.
            if (c == '[' || c == ']' || c == '~' || c == '^' || c == '\r') {
                charWidth = 0;
            }
            // ^, \r and | end the current line without being kept, so two in a row give an empty
            // line.
            if (c == '^' || c == '\r' || c == '|') {
                lines.addElement(sb.toString());
                sb = new StringBuffer();
                lineWidth = 0;
            } else {
                // punctuation never starts a new line
                if ((lineWidth += charWidth) >= maxWidth && !TextWrapper2.isPunctuation(c)) {
                    lines.addElement(sb.toString());
                    sb = new StringBuffer();
                    // New line starts with the overflowing char: maxWidth 100, width 95 plus 10
                    // reaches 105, so the new width is 10.
                    lineWidth = charWidth;
                }
                sb.append(c);
            }
            ++i;
        }
        // Trailing text is kept, but text ending on a break character adds no final empty line.
        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }
        String[] retLines = new String[lines.size()];
        int j = 0;
        while (j < retLines.length) {
            retLines[j] = lines.elementAt(j);
            // A \n is kept as an ordinary character, so a line may start with one; only that
            // single leading one is stripped.
            if (retLines[j].length() > 0 && retLines[j].charAt(0) == '\n') {
                retLines[j] = retLines[j].substring(1);
            }
            System.out.println(String.valueOf(j) + ":" + retLines[j]);
            ++j;
        }
        return retLines;
    }

    private static final boolean isPunctuation(char c) {
        int i = TextWrapper2.punctuation.length - 1;
        while (i >= 0) {
            if (c == TextWrapper2.punctuation[i]) {
                return true;
            }
            --i;
        }
        return false;
    }
}
