/*
 * Stores per-user values in java.util.prefs nodes under a root node named by a string decoded when
 * the class loads. A value is found by a path, which picks a child node, and a key. putValue
 * flushes at once and drops any exception, while reads and removals let exceptions pass.
 * storeEncrypted XORs the value's bytes with KeyConfig.keyBytes, Base64-encodes the result and
 * stores it under the path in keys[0].
 */
package com.jetbrains.toolbox;

import java.util.Base64;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import kotlin.text.BU;

public final class PrefStore {
    /**
     * Index 2 names the root node, index 1 is the path used by removeDefault, and index 0 is the
     * path used by storeEncrypted.
     */
    private static final String[] keys;

    static {
        // decode the packed key table, each chunk prefixed by its length
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int length = "".length();
        char chunkLength = '\n';
        int pos = -1;
        while (true) {
            pos++;
            decoded[count++] = decode(22, toCharBuf(packed.substring(pos, pos + chunkLength)));
            // The char after each chunk holds the next chunk's length, and pos++ skips it before
            // the next read.
            if ((pos += chunkLength) >= length)
                break;
            chunkLength = packed.charAt(pos);
        }
        keys = decoded;
    }

    private static char[] toCharBuf(String str) {
        char[] arrayOfChar = str.toCharArray();
        // Only single-char chunks get this extra XOR with 0x2F.
        if (arrayOfChar.length < 2)
            arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x2F);
        return arrayOfChar;
    }

    private static String decode(int seed, char[] chars) {
        int j = chars.length;
        int i = 0;
        while (j > i) {
            // Same repeating seven-constant mask as KeyConfig, but with a fixed seed of 22.
            chars[i] = (char) (chars[i] ^ seed ^ ((i % 7 != 0) ? (((i % 7 != 1) ?
                    (((i % 7 != 2) ? (((i % 7 != 3) ? (((i % 7 != 4) ? (((i % 7 != 5) ? 47 : 28)) : 119))
                            : 114)) : 57)) : 35))
                    : 32));
            i++;
        }
        return(new String(chars)).intern();
    }

    public static void putValue(String path, String key, String value) {
        try {
            Preferences preferences = nodeFor(path);
            preferences.put(key, value);
            // flush writes the node to its backing store right away. Because the catch is empty, a
            // failed write returns without any sign.
            preferences.flush();
        } catch (Exception exception) {}
    }

    public static String getValue(String path, String key) {
        // Returns null when the key is absent.
        return nodeFor(path).get(key, null);
    }

    public static void removeValue(String path, String key) {
        nodeFor(path).remove(key);
    }

    private static Preferences nodeFor(String path) {
        String[] flags = InstalledApp.getStrings();
        Preferences preferences = Preferences.userRoot().node(keys[2]);
        // An empty delimiter set makes the whole path one token, so it names one child node,
        // lowercased; "Foo" and "foo" share a node. An empty path returns the root node.
        StringTokenizer stringTokenizer = new StringTokenizer(path, "");
        while (stringTokenizer.hasMoreTokens()) {
            preferences = preferences.node(stringTokenizer.nextToken().toLowerCase());
            if (flags != null)
                return preferences;
        }
        return preferences;
    }

    public static void removeDefault(String key) {
        removeValue(keys[1], key);
    }

    public static void storeEncrypted(String key, String value) {
        byte[] arrayOfByte = value.getBytes(BU.a);
        String[] flags = InstalledApp.getStrings();
        int i = 0;
        while (i < arrayOfByte.length) {
            // The key repeats over the value. With a 4-byte key, byte 5 uses key byte 1.
            arrayOfByte[i] = (byte) (arrayOfByte[i] ^ KeyConfig.keyBytes[i % KeyConfig.keyBytes.length]);
            i++;
            if (flags != null)
                break;
        }
        String str = new String(Base64.getEncoder().encode(arrayOfByte), BU.a);
        putValue(keys[0], key, str);
    }
}
