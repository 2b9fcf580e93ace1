/*
 * Decodes two packed string tables into five strings when the class loads. Chunks are read in
 * order and each one is XOR-decoded. One string becomes keyBytes, which PrefStore uses, and the
 * other four become the fixed names list.
 */
package com.jetbrains.toolbox;

import java.util.List;

public final class KeyConfig {
    static {
        // decode two packed string tables, each chunk prefixed by its length
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int length = "".length();
        char chunkLength = '\b';
        int pos = -1;
        int seed = 8;
        boolean secondPart = false;
        while (true) {
            pos++;
            decoded[count++] = decode(seed, toCharBuf(packed.substring(pos, pos + chunkLength)));
            // The char just after a chunk gives the next chunk's length, and pos++ then skips it.
            // When the first table runs out, the loop switches to the second table with a new
            // first length and seed 91. When the second runs out, it stops.
            if ((pos += chunkLength) < length) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            secondPart = true;
            packed = "";
            length = "".length();
            chunkLength = '\n';
            pos = -1;
            seed = 91;
        }
        // getBytes() uses the platform default charset.
        keyBytes = decoded[2].getBytes();
        // List.of gives an unmodifiable list, in this fixed order of decoded entries.
        names = List.of(decoded[4], decoded[1], decoded[0], decoded[3]);
    }

    private static char[] toCharBuf(String str) {
        char[] arrayOfChar = str.toCharArray();
        // Only single-char chunks get this extra XOR with 0x66.
        if (arrayOfChar.length < 2)
            arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x66);
        return arrayOfChar;
    }

    private static String decode(int seed, char[] chars) {
        int j = chars.length;
        int i = 0;
        while (j > i) {
            // Each char is XORed with the seed and one of seven constants picked by i % 7, so the
            // mask repeats every seven chars. For example, char 9 uses the constant for remainder
            // 2.
            chars[i] = (char) (chars[i] ^ seed ^ ((i % 7 != 0) ? (((i % 7 != 1) ?
                    (((i % 7 != 2) ? (((i % 7 != 3) ? (((i % 7 != 4) ? (((i % 7 != 5) ? 102 : 126)) : 54))
                            : 105)) : 90)) : 4))
                    : 59));
            i++;
        }
        // intern makes equal decoded strings share one instance.
        return(new String(chars)).intern();
    }

    public static final byte[] keyBytes;

    public static final List<String> names;
}
