/*
 * Serves French messages from one static open-addressed hash table in which each even slot holds a
 * key and the next slot holds its value; lookup, handleGetObject and the key enumeration all read
 * that table, and pluralEval picks the plural form.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * French messages: table lookup, key enumeration, plural handling and the
 * decoding of the encoded message strings.
 */
public class Messages_fr extends ResourceBundle {
  private static final String[] encodedStrings;

  private static final Object[] table;

  public static final String[] get_msgid_plural_table() {
    return new String[] { encodedStrings[442], encodedStrings[302], encodedStrings[49], encodedStrings[174], encodedStrings[682], encodedStrings[380], encodedStrings[269], encodedStrings[251] };
  }

  public Object lookup(final String key) {
    int idx;
    // Masking the sign bit keeps the hash non-negative, so both remainders below are valid slot
    // offsets.
    int hashVal = key.hashCode() & 0x7FFFFFFF;
    // The remainder is taken before the shift, so the start is always an even key slot; for
    // example, hash 1000 gives 311, which becomes slot 622.
    int idx0 = hashVal % 689 << 1;
    Object found = table[idx0];
    if (found == null)
      return null;
    if (key.equals(found))
      return table[idx0 + 1];
    // The step is always even and nonzero, so probing never stalls; for example, hash 1000 gives
    // 313 plus 1, which becomes a step of 628, probing 1250 and then 500 after wrapping.
    int idx1 = (hashVal % 687) + 1 << 1;

    while (true) {
      idx = idx0 + idx1;
      if (idx >= 1378)
        idx -= 1378;
      found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
      idx0 = idx;
    }
  }

  @Override
  public Object handleGetObject(final String key) throws MissingResourceException {
    Object value = lookup(key);
    // Plural entries are stored as arrays, and a plain lookup returns their first form.
    if (value instanceof String[])
      return ((String[])value)[0];
    return value;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;
      {
        String marker = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        while (idx < 1378 && table[idx] == null) {
          idx += 2;
          if (marker == null)
            break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        return idx < 1378;
      }

      @Override
      public Object nextElement() {
        // Before returning, the index moves past empty slots to the next key.
        Object key = table[idx];
        do
          idx += 2;
        while (idx < 1378 && table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // This returns 0 for n of 0 or 1 and 1 for n of 2 or more.
    return
      (((n > 1L) ?1 :0));
  }

  public ResourceBundle getParent() {
    return parent;
  }

  private static char[] toXorChars(final String s) {
    char[] result = s.toCharArray();
    if (result.length < 2) result[0] ^= 0x52;
    return result;
  }

  private static String decryptString(int key, char[] xorChars) {
    for (int i = 0; i < xorChars.length; i++) {
      int xorMask;
      switch (i % 7) {
        case 0: 
          xorMask = 78; break;
        case 1: 
          xorMask = 53; break;
        case 2: 
          xorMask = 40; break;
        case 3: 
          xorMask = 9; break;
        case 4: 
          xorMask = 29; break;
        case 5: 
          xorMask = 92; break;
        default:
          xorMask = 82; break;
      }
      // Each character is XORed with the key and with a mask chosen by its position modulo 7.
      xorChars[i] ^= key ^ xorMask;
    }
    return new String(xorChars).intern();
  }
}
