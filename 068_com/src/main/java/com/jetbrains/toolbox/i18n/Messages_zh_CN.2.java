/*
 * Serves localized messages as a ResourceBundle whose entries live in a static array of
 * alternating key and value slots, searched by double hashing in lookup. handleGetObject and
 * getKeys both read that array, and array values are reduced to their first element. Helper
 * routines XOR char arrays to recover strings, and get_msgid_plural_table picks eight recovered
 * strings by fixed index. A static control flag is shared through its getter and setter.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {
    private static final Object[] table;

    private static String controlFlag;

    private static final String[] decodedStrings;

    /**
     * Only a one-character input is changed here, its char XORed with 0x4f; longer inputs are
     * returned as they are, for decryptString to process.
     */
    private static char[] prepareChars(String val) {
        char[] chars = val.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 0x4f;
        }

        return chars;
    }

    // XORs every char with the given key and a per-position key cycling over seven values
    private static String decryptString(int encryptionKey, char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int positionKey;
            switch (i % 7) {
                case 0:
                    positionKey = 26;
                    break;
                case 1:
                    positionKey = 25;
                    break;
                case 2:
                    positionKey = 101;
                    break;
                case 3:
                    positionKey = 107;
                    break;
                case 4:
                    positionKey = 78;
                    break;
                case 5:
                    positionKey = 123;
                    break;
                default:
                    positionKey = 79;
                    break;
            }
            chars[i] ^= encryptionKey ^ positionKey;
        }

        // Interning makes equal recovered strings share one instance.
        return new String(chars).intern();
    }

    public static final String[] get_msgid_plural_table() {
        getControlFlag();
        String[] result = new String[8];
        System.arraycopy(decodedStrings, 304, result, 0, 1);
        System.arraycopy(decodedStrings, 90, result, 1, 1);
        System.arraycopy(decodedStrings, 514, result, 2, 1);
        System.arraycopy(decodedStrings, 73, result, 3, 1);
        System.arraycopy(decodedStrings, 330, result, 4, 1);
        System.arraycopy(decodedStrings, 23, result, 5, 1);
        System.arraycopy(decodedStrings, 487, result, 6, 1);
        System.arraycopy(decodedStrings, 13, result, 7, 1);
        // When ApplicationHandler has no flag set, this class's own flag is set to a fixed value
        // once the array is filled.
        if (ApplicationHandler.getControlFlag() == null) {
            setControlFlag("UFlamc");
        }

        return result;
    }

    public Object lookup(String key) {
        int hashVal = key.hashCode();
        // The home slot is the non-negative hash modulo 689, doubled so it lands on a key
        // position; for hash 1000 that is 311, giving index 622.
        int idx = (hashVal & 0x7fffffff) % 689 << 1;
        Object found = table[idx];

        if (found == null) {
            return null;
        }

        if (key.equals(found)) {
            return table[idx + 1];
        }

        // secondary hash
        int incr = ((hashVal & 0x7fffffff) % 687 + 1) << 1;

        do {
            idx += incr;

            if (idx >= 1378) {
                idx -= 1378;
            }

            found = table[idx];

            // An empty slot ends the probe chain, meaning the key is absent.
            if (found == null) {
                return null;
            }
        }
        while (!key.equals(found));

        return table[idx + 1];
    }

    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object o = lookup(key);

        // Entries stored as arrays hold several forms; only the first is returned here.
        if (o instanceof String[]) {
            return ((String[]) o)[0];
        }

        return o;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                String flagRef = getControlFlag();

                idx = 0;
                // Skipping to the first occupied key slot up front keeps hasMoreElements correct
                // before the first nextElement call.
                while (idx < 1378 && table[idx] == null) {
                    idx += 2;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1378;
            }

            @Override
            public Object nextElement() {
                Object value = table[idx];

                // Stepping by two keeps the cursor on key slots, so values are never returned as
                // keys.
                do {
                    idx += 2;
                }
                while (idx < 1378 && table[idx] == null);

                return value;
            }
        };
    }

    /**
     * Every count maps to index 0.
     */
    public static long pluralEval(long n) {
        return 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * The flag is static, so a new value is seen by every caller of getControlFlag.
     */
    public static void setControlFlag(String value) {
        controlFlag = value;
    }

    public static String getControlFlag() {
        return controlFlag;
    }
}
