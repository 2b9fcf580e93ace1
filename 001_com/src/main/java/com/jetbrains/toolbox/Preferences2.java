/*
 * Stores and reads string values under nodes of the user preference tree. Every access goes
 * through nodeFor, which starts from a fixed child of the user root named by a decoded key and
 * descends by tokens of the path. The three names in keys are decoded at class load by the same
 * chunk-and-XOR scheme as KeyTable, with their own mask and cycle: keys[2] names the root node,
 * keys[1] the node putEncrypted writes to and keys[0] the node removeKey clears. putEncrypted XORs
 * the value's bytes with KeyTable.keyBytes and stores them as Base64.
 */
package com.jetbrains.toolbox;

import java.util.Base64;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import kotlin.text.Charsets;

public final class Preferences2 {
  private static final String[] keys;
  /**
   * Any exception from node lookup, put or flush is swallowed, so a failed write gives the caller
   * no signal.
   */
  public static final void setValue( String preferencesNode,  String key,  String value) {
    try {
      Preferences preferences = nodeFor(preferencesNode);
      preferences.put(key, value);
      // Pushes the change to the backing store now instead of waiting for the next automatic sync.
      preferences.flush();
    } catch (Exception ignored) {
    }

  }

  public static final String getValue( String preferencesNode,  String key) {
    Preferences preferences = nodeFor(preferencesNode);
    // Returns null when the key is absent.
    return preferences.get(key, (String)null);
  }

  public static final void removeValue( String preferencesNode,  String key) {
    Preferences preferences = nodeFor(preferencesNode);
    preferences.remove(key);
  }

  private static final Preferences nodeFor(String path) {
    Preferences node = Preferences.userRoot().node(keys[2]);
    String[] cache = CacheHolder.getBytesCache();
    StringTokenizer tokenizer = new StringTokenizer(path, "");

    while (tokenizer.hasMoreTokens()) {
      // Names are lowercased, so path segments differing only by case reach the same node.
      node = node.node(tokenizer.nextToken().toLowerCase());
      if (cache != null) {
        break;
      }
    }

    return node;
  }

  public static final void removeKey(String key) {
    removeValue(keys[0], key);
  }

  // xors the value with the shared key bytes and stores it Base64-encoded
  public static final void putEncrypted( String key,  String value) {
    String[] cache = CacheHolder.getBytesCache();
    byte[] utf = value.getBytes(Charsets.a);
    int i = 0;

    while(i < utf.length) {
      // Key bytes repeat cyclically: with a four-byte key, value byte 5 is XORed with key byte 1.
      utf[i] ^= KeyTable.keyBytes[i % KeyTable.keyBytes.length];
      i++;
      if(cache != null) {
        break;
      }
    }

    // XORed bytes can hold any value, so Base64 turns them into text that a preference string can
    // hold.
    byte[] encoded = Base64.getEncoder().encode(utf);
    String encodedText = new String(encoded, Charsets.a);
    setValue(keys[1], key, encodedText);
  }

  private static final char[] splitChars(String x) {
    char[] c = x.toCharArray();
    if(c.length < 2) {
      // A single-character chunk gets an extra XOR with 60 before decoding.
      c[0] = (char)(c[0] ^ 60);
    }

    return c;
  }

  private static final String xorDecode(int k, char[] b) {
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
        cipher = '\\';
        break;
      case 1:
        cipher = 127;
        break;
      case 2:
        cipher = 72;
        break;
      case 3:
        cipher = 86;
        break;
      case 4:
        cipher = 75;
        break;
      case 5:
        cipher = 49;
        break;
      case 6:
        cipher = 60;
        break;
      default:
        cipher = '<';
      }

      result[i] = (char)(current ^ (mask ^ cipher));
      i = i + 1;
    }

    String decoded = new String(result);
    return decoded.intern();
  }

  static {
    String[] cipherList = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = 10;
    int position = -1;

    // each chunk is prefixed by its length
    while(true) {
      ++position;
      cipherList[count++] = xorDecode(30, splitChars(packed.substring(position, position + chunkLength)));
      if((position += chunkLength) >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(position);
    }

    // The three decoded names, in decode order.
    keys = cipherList;
  }

}
