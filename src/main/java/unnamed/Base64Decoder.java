/*
 * Decodes standard Base64 text into bytes. CR LF pairs, tabs and spaces are stripped first. Each
 * group of four characters then becomes three bytes, or fewer when it ends in '=' padding. The
 * result is trimmed to the bytes actually written.
 */
package unnamed;

public final class Base64Decoder
{
    public static byte[] decode(String data) throws Exception
    {
        byte[] out = null;

        StringBuffer temp = new StringBuffer(data);

        char last = ' ';
        for (int i = 0; i < temp.length(); ++i)
        {
            char ch = last;
            last = temp.charAt(i);
            // Only a CR directly followed by LF is removed; a lone CR or LF stays and later fails
            // as a bad character.
            if ((ch == '\r') && (last == '\n'))
            {
                temp.deleteCharAt(i);
                temp.deleteCharAt(i - 1);
                i -= 2;
            }
            else if ((last == 0x09) || (last == ' '))
            {
                temp.deleteCharAt(i);
                --i;
            }
        }

        // The buffer is sized for unpadded groups, e.g. 8 characters allocate 6 bytes, and is
        // trimmed after decoding.
        if ((temp.length() % 4) != 0)
            throw new Exception("Base64 decoding invalid length");
        out = new byte[3 * (temp.length() / 4)];

        int j = 0;
        for (int i = 0; i < temp.length(); i += 4)
        {
            int value = 0;
            for (int k = 0; k < 4; ++k)
            {
                char ch = temp.charAt(i + k);

                // '=' counts as 0 so the group still fills all 24 bits before the shifts below.
                byte index = (ch == '=') ? 0 : decodeChar(ch);
                if (index == -1)
                    throw new Exception("Base64 decoding bad character");

                // Four 6-bit indices build a 24-bit value, the first character in the top bits.
                value = (value * 64) + index;
            }

            // Each '=' of padding stands for one byte less in its group.
            out[(j++)] = (byte) (0xFF & value >> 16);
            if (temp.charAt(i + 2) != '=')
                out[(j++)] = (byte) (0xFF & value >> 8);
            if (temp.charAt(i + 3) != '=')
                out[(j++)] = (byte) (0xFF & value);
        }

        // Copies only the j bytes produced, dropping the slots that padding left unused.
        byte[] actual = new byte[j];
        for (int i = 0; i < j; ++i)
            actual[i] = out[i];

        return actual;
    }

    /**
     * Searches the 64-character alphabet linearly; a character's position there is its 6-bit
     * value, and -1 means it is absent.
     */
    private static byte decodeChar(char in)
    {
        byte out = -1;

        for (byte i = 0;
                i < "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length();
                ++i)
        {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i) == in)
            {
                out = i;
                break;
            }
        }

        return out;
    }
}
