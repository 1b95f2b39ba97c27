package org.lannevel.aa.util;

/**
 * Helpers for gnu.regexp patterns.
 */
public class REUtil
{
    /**
     * Returns the text as a pattern that matches it literally: every character that is not a
     * letter or a digit gets a backslash, so "@example.com" gives "\@example\.com".
     */
    public static String quoteMeta(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c))
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    private REUtil()
    {
    }
}
