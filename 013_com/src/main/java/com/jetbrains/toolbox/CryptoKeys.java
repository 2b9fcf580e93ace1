/*
 * Builds a list of four strings and a byte array once, when the class loads, by unpacking two
 * XOR-masked string pools. The byte array is used elsewhere as a repeating XOR key.
 */
package com.jetbrains.toolbox;

import java.util.List;

public final class CryptoKeys {
  public static final List<String> names;
  public static final byte[] keyBytes;
  
  /**
   * A value of one character has that character XORed with a fixed constant before decode runs.
   * Longer values pass through unchanged.
   */
  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x67;
    }
    return chars;
  }
  
  /**
   * The character at position i is XORed with key ^ mask, where the mask is chosen by i mod 7, so
   * the mask cycle repeats every seven characters. For example, with key 6, position 0 uses 6 ^ 49
   * = 55.
   */
  private static String decode(int key, char[] dec) {
    int i = 0;
    while (dec.length > i) {
      int mask;
      switch (i % 7) {
      case 0: 
        mask = 49; break;
      case 1: 
        mask = 76; break;
      case 2: 
        mask = 43; break;
      case 3: 
        mask = 11; break;
      case 4: 
        mask = 121; break;
      case 5: 
        mask = 40; break;
      default: 
        mask = 103; break;
      }
      
      dec[i] = ((char) (dec[i] ^ (key ^ mask)));
      i = i + 1;
    }
    return new String(dec).intern();
  }
  
  
  
  
  
  
  // Decodes two packed string pools, each made of length-prefixed chunks.
  static {
    String[] as = new String[5];
    int m = 0;
      
      String s = ""; int k = s.length();
    char c = 14;
    int i = -1;
    
    // After the first chunk, one character holds the next chunk's length. The i++ at the top of
    // the loop skips that character, and the loop ends once the index reaches the pool length.
    while (true) {
      i++;
      as[m++] = decode(6, toChars(s.substring(i, i + c)));
      if ((i += c) >= k) {
        break;
      }
      c = s.charAt(i);
    }
    
    s = ""; k = s.length();
    c = 6;
    i = -1;
    
    while (true) {
      i++;
      as[m++] = decode(96, toChars(s.substring(i, i + c)));
      if ((i += c) >= k) {
        break;
      }
      c = s.charAt(i);
    }
    
    String[] as1 = as;
    // Entry 4 becomes the key bytes through the default charset. The names list takes entries 0,
    // 3, 2 and 1, in that order.
    keyBytes = as1[4].getBytes();
    names = List.of(as1[0], as1[3], as1[2], as1[1]);
  }
}
