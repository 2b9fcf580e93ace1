/*
 * Builds two public constants at class load. Chunks are cut from packed text, each chunk's
 * characters are XORed by xorDecode with a mask and a seven-step character cycle, and the results
 * fill a five-slot array. Slot 2 becomes keyBytes, used by Preferences2.putEncrypted, and slots 4,
 * 0, 1 and 3 become keyList in that order.
 */
package com.jetbrains.toolbox;

import java.util.List;

public final class KeyTable {
  public static final List<String> keyList;
  public static final byte[] keyBytes;

  private static final char[] splitChars(String x) {
    char[] c = x.toCharArray();
    // A single-character chunk gets an extra XOR with 33 before decoding; longer chunks pass
    // through unchanged.
    if(c.length < 2) {
      c[0] = (char)(c[0] ^ 33);
    }

    return c;
  }

  private static final String xorDecode(int k, char[] b) {
    // Decoding writes back into the array it reads, so the char array passed in is overwritten.
    char[] result = b;
    int mask = k;
    char[] source = b;
    int i = 0;
    int length = b.length;

    while(length > i) {
      char current = source[i];
      char cipher;
      switch(i % 7) {
      case 0:
        cipher = '&';
        break;
      case 1:
        cipher = '=';
        break;
      case 2:
        cipher = 'p';
        break;
      case 3:
        cipher = '}';
        break;
      case 4:
        cipher = '*';
        break;
      case 5:
        cipher = '-';
        break;
      default:
        cipher = '!';
      }

      // For index 8, 8 % 7 is 1, so the character is XORed with mask ^ '='.
      result[i] = (char)(current ^ (mask ^ cipher));
      i = i + 1;
    }

    String decoded = new String(result);
    return decoded.intern();
  }

  static {
    String[] cipherList = new String[5];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = 6;
    int position = -1;

    // each chunk is prefixed by its length; the first block uses mask 53
    while(true) {
      // Steps past the length character; after a chunk is read, the character at the new position
      // gives the next chunk's length.
      ++position;
      cipherList[count++] = xorDecode(53, splitChars(packed.substring(position, position + chunkLength)));
      if((position += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(position);
    }

    // the second block uses mask 82
    packed = "";
    packedLength = "".length();
    chunkLength = 10;
    position = -1;
    while(true) {
      ++position;
      cipherList[count++] = xorDecode(82, splitChars(packed.substring(position, position + chunkLength)));
      if((position += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(position);
    }

    // getBytes uses the platform default charset, so the bytes of non-ASCII characters can differ
    // between platforms.
    keyBytes = cipherList[2].getBytes();
    keyList = List.of(cipherList[4], cipherList[0], cipherList[1], cipherList[3]);
  }

}
