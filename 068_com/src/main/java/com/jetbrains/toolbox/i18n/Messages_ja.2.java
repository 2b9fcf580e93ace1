/*
 * Serves Japanese message strings as a ResourceBundle from a static array of key/value pairs in
 * alternating slots, which handleGetObject reads through lookup and getKeys reads by a linear
 * scan.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {

  // Returns the keys that have plural forms.
  public static final String[] get_msgid_plural_table() {
    return new String[] {
        keys[241],
        keys[138],
        keys[335],
        keys[146],
        keys[680],
        keys[496],
        keys[399],
        keys[203]
    };
  }

  static public long pluralEval(
      long n) {
    // Every count maps to plural form 0, so one form is used for any n.
    return 0;
  }

  // Returns the value stored for the key, using open addressing with double hashing.
  public Object lookup(final String key) {
    int hash_val = key.hashCode() & 0x7fffffff;
    // The mask keeps the hash non-negative, and doubling lands on an even key slot among the 689
    // pairs; for example, hash 1000 gives 311, so index 622.
    int idx = (hash_val % 689)<<1;
    {
      Object found = table[idx];
      if (found == null)
        return null; // not found
      if (key.equals(found))
        return table[idx + 1];
    }
    // The step is even and never zero, so probing stays on key slots; for hash 1000 it is
    // (313+1)*2 = 628, visiting 1250 and then 500 after wrapping.
    int incr = ((hash_val % 687) + 1)<<1;
    for (;;) {
      idx += incr;
      if (idx >= 1378)
        idx -= 1378;
      Object found = table[idx];
      if (found == null)
        return null; // not found
      if (key.equals(found))
        return table[idx + 1];
    }
  }

  private static final Object[] table;
  private static final String[] keys;

  // Handle the getObject() operation. Lookup a value from a key.
  public Object handleGetObject(final String key) throws MissingResourceException {
    Object found = lookup(key);
    // Plural entries hold a String array, and only its first form is returned here.
    return found instanceof String[] ? ((String[])found)[0] : found;
  }

  public ResourceBundle getParent() { return parent; }

  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;
      {
        String found = Messages_zh_CN.XmlUtilExa();
        while (idx < 1378 && table[idx] == null) {
          idx += 2;
          if (found == null)
            break;
        }
      }

      public boolean hasMoreElements() { return idx < 1378; }

      public Object nextElement() {
        Object key = table[idx];
        // Skipping empty key slots here makes hasMoreElements turn false once no key remains.
        do idx += 2; while (idx < 1378 && table[idx] == null);
        return key;
      }
    };
  }

  static private char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] = (char)(chars[0] ^ 26);
    return chars;
  }

  // Decodes the characters in place by XOR with the given key and a 7-step pattern.
  static private String decrypt(final int start, final char[] charSequence) {
    for (int idx = 0, key = start, max = charSequence.length; idx < max; idx++) {
      // Each char is XORed with start and one of seven fixed values, chosen by its position modulo
      // 7.
      charSequence[idx] ^= key ^ (idx % 7 == 0 ? 90 : idx % 7 == 1 ? 6 : idx % 7 == 2 ? 31 : idx % 7 == 3 ? 1 : idx % 7 == 4 ? 75 : idx % 7 == 5 ? 126 : 26);
    }
    return new String(charSequence).intern();
  }
}
