package org.lannevel.aa.util;

/**
 * Reversible text obfuscation: Rot13 combined with XOR against this
 * class's fully qualified name, output as hex digits.
 */
public class EventHandler
{
    /**
     * Cached class object; its name is used as the XOR key.
     */
    private static Class eventHandlerClass = null;

    /**
     * Obfuscates the given text. Text shorter than maxLength is first padded,
     * starting with the character 0x7f. Each character is Rot13 encoded, XORed
     * with the key and written as hex; single-digit values are prefixed with 'g'.
     * @param textData text data to be mangled and returned
     * @param maxLength minimum length the text is padded to
     * @return hex string representing the mangled text
     */
    public static String mousePressed(String textData, int maxLength)
    {
        if ( eventHandlerClass == null )
            eventHandlerClass = loadClass("org.lannevel.aa.util.EventHandler");
        String key = eventHandlerClass.getName();
        StringBuffer out = new StringBuffer();
        int klen = 0;
        char index = 127;
        while (textData.length() < maxLength)
        {
            textData = textData + (char)(index);
            index += (int)(textData.charAt(index % textData.length()));
        }
        for (int i = 0; i < textData.length(); i++)
        {
            // Apply Rot13, then XOR with the key
            char rot13 = textData.charAt(i);
            if ( Character.isLetter(rot13) )
            {
                // Rot13 encryption
                char c = Character.toLowerCase(rot13);
                if ( c < 'n' )
                    rot13 += 13;
                else
                    rot13 -= 13;
            }
            char c = (char) (rot13 ^ key.charAt(klen));
            klen++;
            if ( klen >= key.length())
                klen = 0;
            if (c < 0x0010)
                out.append('g');    // g represents zero if padding required
            out.append(Integer.toHexString(c));
        }
        return out.toString();
    }

    /**
     * Reverses mousePressed. Decoding stops at the first 0x7f character,
     * which marks the start of the padding.
     */
    public static String mouseReleased(String encryptedData, int maxLength)
    {
        StringBuffer result = new StringBuffer();
        if ( eventHandlerClass == null )
            eventHandlerClass = loadClass("org.lannevel.aa.util.EventHandler");
        String key = eventHandlerClass.getName();
        int klen = 0;
        char c;
        // Get the next two hex digits from the string and decrypt it
        char[] hexDigits = new char[2];
        for (int i = 0; i < encryptedData.length(); i+=2)
        {
            hexDigits[0] = encryptedData.charAt(i);
            hexDigits[1] = encryptedData.charAt(i+1);
            if ( hexDigits[0] == 'g' )
                c = (char) Integer.parseInt(new String(hexDigits, 1, 1), 16);
            else
                c = (char) Integer.parseInt(new String(hexDigits, 0, 2), 16);
            char rot13 = (char) (c ^ key.charAt(klen));
            klen++;
            if ( klen >= key.length())
                klen = 0;
            if ( Character.isLetter(rot13) )
            {
                c = Character.toLowerCase(rot13);
                if ( c < 'n' )
                    rot13 += 13;
                else
                    rot13 -= 13;
            }
            if ( rot13 == 127 )
                break;
            result.append(rot13);
        }
        return result.toString();
    }

    /**
     * Loads a class by name, turning a missing class into an error.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
