package com.jetbrains.toolbox.interop;

import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class NSString {
    private static final ID nsStringCls;
    private static final Pointer stringSel;
    private static final Pointer allocSel;
    private static final Pointer autoreleaseSel;
    private static final Pointer initWithBytesLengthEncodingSel;
    private static final long nsEncodingUTF16LE;

    static {
        // decode two packed string tables, each chunk prefixed by its length
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int length = "".length();
        char chunkLength = '\u001e';
        int pos = -1;
        int seed = 116;
        boolean secondPart = false;
        while (true) {
            pos++;
            decoded[count++] = decode(seed, toCharBuf(packed.substring(pos, pos + chunkLength)));
            if ((pos += chunkLength) < length) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart)
                break;
            secondPart = true;
            packed = "";
            length = "".length();
            chunkLength = '\u000b';
            pos = -1;
            seed = 94;
        }
        nsStringCls = Foundation.getClass(decoded[1]);
        stringSel = Foundation.createSelector(decoded[4]);
        allocSel = Foundation.createSelector(decoded[2]);
        autoreleaseSel = Foundation.createSelector(decoded[3]);
        initWithBytesLengthEncodingSel = Foundation.createSelector(decoded[0]);
        nsEncodingUTF16LE = Foundation.convertCFEncodingToNS(335544576L);
    }

    @org.jetbrains.annotations.NotNull
    public static ID create(@NotNull String value) {
        if (value.isEmpty())
            return Foundation.invoke(nsStringCls, stringSel);
        byte[] arrayOfByte = value.getBytes(StandardCharsets.UTF_16LE);
        return Foundation.invoke(
                Foundation.invoke(Foundation.invoke(nsStringCls, allocSel),
                                    initWithBytesLengthEncodingSel, new Object[]{arrayOfByte,
                            Integer.valueOf(arrayOfByte.length), Long.valueOf(nsEncodingUTF16LE)}),
                autoreleaseSel);
    }

    private static char[] toCharBuf(String str) {
        char[] arrayOfChar = str.toCharArray();
        if (arrayOfChar.length < 2)
            arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x51);
        return arrayOfChar;
    }

    private static String decode(int seed, char[] chars) {
        int j = chars.length;
        int i = 0;
        while (j > i) {
            chars[i] = (char) (chars[i] ^ seed ^ ((i % 7 != 0) ? (((i % 7 != 1) ?
                    (((i % 7 != 2) ? (((i % 7 != 3) ? (((i % 7 != 4) ? (((i % 7 != 5) ? 81 : 27)) : 64))
                            : 75)) : 20)) : 3))
                    : 36));
            i++;
        }
        return(new String(chars)).intern();
    }
}
