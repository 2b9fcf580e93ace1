/*
 * Stores string values in user Preferences nodes under a fixed root node. Every get, put and
 * remove first resolves its node through getNode, which turns a tree string into nested,
 * lowercased child nodes. The node names come from a three-entry table filled by the static
 * initializer, so that table must be filled before getNode, removeKey or putEncrypted can be used.
 * putEncrypted masks a value with CryptoKeys.keyBytes, encodes it in Base64 and stores it.
 */
package com.jetbrains.toolbox;

import java.util.Base64;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import kotlin.text.Charsets;

public final class PreferenceStore {
  /**
   * The flush pushes the write to the backing store right away. Any exception, including one from
   * flush, is swallowed, so callers never see a failure.
   */
  public static void putValue(String tree, String key, String value) {
    try {
      Preferences node = getNode(tree);
      node.put(key, value);
      node.flush();
    }
    catch (Exception ignore) {
    }
  }
  public static String getValue(String tree, String key) {
    Preferences node = getNode(tree);
    // Returns null when the key is absent.
    return node.get(key, null);
  }
  public static void removeValue(String tree, String key) {
    Preferences node = getNode(tree);
    node.remove(key);
  }
  private static Preferences getNode(String tree) {
    Preferences node = Preferences.userRoot().node(strings[2]);
    // In release builds only the first token is used, so every deeper tree maps to that single
    // child node.
    boolean firstOnly = FileHolder.isRelease();
    String delimiter = "";
    
    for (StringTokenizer st = new StringTokenizer(tree, delimiter); st.hasMoreTokens(); ) {
      // Tokens are lowercased, so tree names that differ only by case reach the same node.
      String path = st.nextToken().toLowerCase();
      node = node.node(path);
      if (firstOnly) {
        break;
      }
    }
    
    return node;
  }
  public static void removeKey(String value) {
    removeValue(strings[0], value);
  }
  // XORs the value with the key bytes and stores it Base64-encoded.
  public static void putEncrypted(String key, String value) {
    byte[] bytes = value.getBytes(Charsets.Zb);
    boolean allBytes = FileHolder.isDebug();
    int i = 0;
    
    // Each byte is XORed with the key byte at i modulo the key length, so the key repeats. For
    // example, with a four-byte key, byte 5 uses key byte 1. When debug is off, the loop stops
    // after the first byte.
    while (i < bytes.length) {
      bytes[i] =
        (byte) (bytes[i] ^ CryptoKeys.keyBytes[i % CryptoKeys.keyBytes.length]);
      i = i + 1; if (!allBytes) {
        break;
      }
    }
    
    String encrypted = new String(Base64.getEncoder().encode(bytes), Charsets.Zb);
    // The Base64 text is stored in the node named by table entry 1, under the caller's key.
    putValue(strings[1], key, encrypted);
  }
  
  
  
  
  
  private static final String[] strings = new String[3];
  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x6b;
    }
    return chars;
  }
  
  private static String decode(int key, char[] dec) {
    int i = 0;
    while (dec.length > i) {
      int mask;
      switch (i % 7) {
      case 0: 
        mask = 13; break;
      case 1: 
        mask = 77; break;
      case 2: 
        mask = 70; break;
      case 3: 
        mask = 81; break;
      case 4: 
        mask = 12; break;
      case 5: 
        mask = 51; break;
      default: 
        mask = 107; break;
      }
      
      dec[i] = ((char) (dec[i] ^ (key ^ mask)));
      i = i + 1;
    }
    return new String(dec).intern();
  }
  
  
  
  
  
  
  // Fills the string table from length-prefixed chunks of the packed string.
  static {
    // Chunks are split the same way as in CryptoKeys, with key 112. The results fill the table in
    // order: entry 0 serves removeKey, entry 1 serves putEncrypted, and entry 2 names the root
    // node.
    String[] as = strings;
    int m = 0;
      
      String s = ""; int k = s.length();
    char c = 10;
    int i = -1;
    
    while (true) {
      i++;
      as[m++] = decode(112, toChars(s.substring(i, i + c)));
      if ((i += c) >= k) {
        break;
      }
      c = s.charAt(i);
    }
  }
}
