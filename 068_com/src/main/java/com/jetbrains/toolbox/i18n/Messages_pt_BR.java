package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationManagerImpl;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Portuguese (Brazil) message bundle backed by an open-addressing table of key/value pairs.
 */
public class Messages_pt_BR extends ResourceBundle {
    private static final Object[] table;

    private static final String[] encodedStrings;

    public static final String[] get_msgid_plural_table() {
        String[] exa = Messages_zh_CN.XmlUtilExa();
        // A new array is built on each call, so callers may change it freely.
        String[] result = new String[9];
        String[] strings = Messages_pt_BR.encodedStrings;
        result[0] = strings[315];
        result[1] = strings[387];
        result[2] = strings[462];
        result[3] = strings[4];
        result[4] = strings[36];
        result[5] = strings[559];
        result[6] = strings[545];
        result[7] = strings[395];
        result[8] = strings[282];
        if (exa != null) {
            ApplicationManagerImpl.XmlUtilExa(ApplicationManagerImpl.XmlUtilExb());
        }
        return result;
    }

    public Object lookup(String key) {
        int hash = key.hashCode() & Integer.MAX_VALUE;
        // Slots come in key/value pairs across 1442 entries, so the start index is always even and
        // in 0..1440. For example, hash 1000 starts at 279 << 1 = 558.
        int index = hash % 721 << 1;
        Object found = table[index];
        if (found == null) {
            return null;
        }
        if (key.equals(found)) {
            return table[index + 1];
        }
        // Double hashing: step through the table until the key or an empty slot is found
        int step = hash % 719 + 1 << 1;
        Object probe;
        do {
            index += step;
            if (index >= 1442) {
                // One subtraction is enough because the step is always less than 1442.
                index -= 1442;
            }
            probe = table[index];
            if (probe == null) {
                return null;
            }
        } while (!key.equals(probe));
        return table[index + 1];
    }

    public Object handleGetObject(String key) throws MissingResourceException {
        Object value = this.lookup(key);
        // For array values only the first element is returned. A null result lets ResourceBundle
        // try the parent or throw MissingResourceException.
        return value instanceof String[] ? ((String[])value)[0] : value;
    }

    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                String[] exa = Messages_zh_CN.XmlUtilExa();
                this.idx = 0;
                // Moves to the first occupied key slot. An empty table leaves idx at 1442, so
                // there are no elements.
                while (this.idx < 1442 && Messages_pt_BR.table[this.idx] == null) {
                    this.idx += 2;
                    if (exa != null) {
                        break;
                    }
                }
            }

            public boolean hasMoreElements() {
                return this.idx < 1442;
            }

            public Object nextElement() {
                Object key = Messages_pt_BR.table[this.idx];

                // Moves past empty slots so that hasMoreElements only sees occupied keys.
                do {
                    this.idx += 2;
                } while (this.idx < 1442 && Messages_pt_BR.table[this.idx] == null);

                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // There are two forms: 1 maps to 0, and any other count maps to 1, so 0 and 2 both give 1.
        long var2 = (n == 1L ? 0L : 1L);
        return var2;
    }

    public ResourceBundle getParent() {
        return this.parent;
    }

    /**
     * Converts a string constant to a char array; a single character is XOR-ed with 0x42.
     * @param source The string to convert, not null.
     * @return The char array representation of the given string.
     */
    private static char[] stringToChars(String source) {
        char[] chars = source.toCharArray();
        // An empty source would fail here, so at least one character is required.
        if (chars.length < 2) {
            chars[0] = (char)(chars[0] ^ 66);
        }

        return chars;
    }

    /**
     * Decodes a string by XOR-ing each character with the key and a repeating 7-value pattern.
     * @param keyParam The XOR key.
     * @param string The encoded characters, decoded in place.
     * @return The decoded, interned string, null is never returned.
     */
    private static String decryptString(int keyParam, char[] string) {
        for(int i = 0; i < string.length; ++i) {
            char curChar = string[i];
            int rest = i % 7;
            int temp;
            switch(rest) {
                case 0:
                    temp = 115;
                    break;
                case 1:
                    temp = 67;
                    break;
                case 2:
                    temp = 45;
                    break;
                case 3:
                    temp = 91;
                    break;
                case 4:
                    temp = 37;
                    break;
                case 5:
                    temp = 67;
                    break;
                default:
                    temp = 66;
            }
            curChar = (char)(curChar ^ temp ^ keyParam);
            string[i] = curChar;
        }
        // The caller's array is overwritten. Interning makes equal results share one instance.
        return (new String(string)).intern();
    }
}
