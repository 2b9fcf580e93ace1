/*
 * A German resource bundle that resolves message ids through a double-hashed, open-addressed table
 * of key/value pairs. Values that are arrays yield their first element, and getKeys walks the
 * occupied key slots in table order. Static helpers build strings by XOR over their characters
 * with a position-cycled key.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
    /**
     * Entries are selected by index in get_msgid_plural_table.
     */
    private static final String[] encodedStrings;
    /**
     * Treated as 689 adjacent pairs: a key at an even index and its value right after it.
     */
    private static final Object[] table;

    public static final String[] get_msgid_plural_table() {
        return new String[] {
            encodedStrings[674],
            encodedStrings[37],
            encodedStrings[10],
            encodedStrings[447],
            encodedStrings[312],
            encodedStrings[407],
            encodedStrings[143],
            encodedStrings[561],
        };
    }

    /**
     * Returns null at the first empty slot on the probe path. For example, with hash 1000 the
     * first slot is (1000 % 689) * 2 = 622 and the step is (1000 % 687 + 1) * 2 = 628.
     */
    public Object lookup(final String msgid) {
        int idx;
        {
            int hashcode = msgid.hashCode() & 0x7fffffff;
            idx = (hashcode % 689) << 1;
        }
        Object found = table[idx];
        if (found == null)
            return null;
        if (msgid.equals(found))
            return table[idx + 1];
        // The step is even and never zero, so probing stays on key slots.
        int incr = ((msgid.hashCode() & 0x7fffffff) % 687 + 1) << 1;
        for (;;) {
            idx += incr;
            if (idx >= 1378)
                idx -= 1378;
            found = table[idx];
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
    }

    public Object handleGetObject(String msgid) throws MissingResourceException {
        Object value = lookup(msgid);
        // Only the first element of an array value is returned.
        if (value instanceof String[])
            value = ((String[])value)[0];
        return value;
    }

    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                String flowToken = Messages_zh_CN.XmlUtilExa();
                // Skip empty slots; stops after one step when the token is null
                while (idx < 1378 && table[idx] == null) {
                    idx += 2;
                    if (flowToken == null)
                        break;
                }
            }
            public boolean hasMoreElements() {
                return (idx < 1378);
            }
            public Object nextElement() {
                // Returns the current key, then moves idx past empty slots so hasMoreElements
                // reports whether another key remains.
                Object key = table[idx];
                do
                    idx += 2;
                while (idx < 1378 && table[idx] == null);
                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // Gives the form index: 0 only when n is 1, so both 0 and 2 give 1.
        return (n != 1) ? 1 : 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] toDecodableChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2)
            chars[0] = (char) (chars[0] ^ 68);
        return chars;
    }

    private static String decryptString(int escapeChar, char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            char theChar = chars[i];
            int decryptionValue;
            switch (i % 7) {
                case 0:
                    decryptionValue = 56;
                    break;
                case 1:
                    decryptionValue = 49;
                    break;
                case 2:
                    decryptionValue = 120;
                    break;
                case 3:
                    decryptionValue = 39;
                    break;
                case 4:
                    decryptionValue = 41;
                    break;
                case 5:
                    decryptionValue = 3;
                    break;
                default:
                    decryptionValue = 68;
                    break;
            }
            // Index 8 uses 8 % 7 = 1, so the character is XORed with 49 ^ escapeChar.
            chars[i] = (char) (theChar ^ (decryptionValue ^ escapeChar));
        }
        return new String(chars).intern();
    }
}
