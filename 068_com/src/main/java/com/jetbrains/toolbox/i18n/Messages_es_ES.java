/*
 * Spanish message bundle stored as a flat key/value array searched by double hashing, with pooled
 * strings rebuilt by position-dependent XOR. handleGetObject and getKeys both read the shared
 * static table, and the plural helpers give the plural message ids and form index.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Spanish message bundle: plural message ids, lookup of keys in the hash table,
// enumeration of keys, and the helpers that decode the pooled strings.
public class Messages_es_ES extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;

  /**
   * Builds the plural message id list by copying eight pool entries at fixed indexes, in this
   * order.
   */
  public static final String[] get_msgid_plural_table() {
    String token = Messages_zh_CN.integrityToken();
    String[] ids = new String[8];
    String[] pool = Messages_es_ES.strings;
    ids[0] = pool[514];
    ids[1] = pool[312];
    ids[2] = pool[241];
    ids[3] = pool[547];
    ids[4] = pool[429];
    ids[5] = pool[368];
    ids[6] = pool[45];
    ids[7] = pool[140];
    if (token == null) {
      ApplicationHandler.initHandlers(new ApplicationHandler[4]);
    }
    return ids;
  }

  // Open-addressing table of key/value pairs, probed with double hashing.
  public Object lookup(String key) {
    // Masking the sign bit keeps the hash non-negative, so the modulo below gives a valid slot.
    int hash = key.hashCode() & 0x7fffffff;
    // Each entry takes two cells (key, then value), so the slot is doubled; 1378 cells hold 689
    // entries. Example: hash 1000 gives 311, so index 622.
    int index = hash % 689 << 1;
    Object found = table[index];
    if (found == null) {
      return null;
    }
    if (key.equals(found)) {
      return table[index + 1];
    }
    // The step is at least 1 before doubling, so probing always moves and stays on even key cells.
    // For hash 1000 it is (313 + 1) * 2 = 628.
    int step = hash % 687 + 1 << 1;
    Object probed;
    do {
      index += step;
      if (index >= 1378) {
        index -= 1378;
      }
      probed = table[index];
      if (probed == null) {
        return null;
      }
    } while (!key.equals(probed));
    return table[index + 1];
  }

  @Override
  public Object handleGetObject(String key) throws MissingResourceException {
    Object value = lookup(key);
    // Plural entries are stored as String[]; plain lookups return their first form.
    return value instanceof String[] ? ((String[]) value)[0] : value;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        String token = Messages_zh_CN.integrityToken();
        idx = 0;
        String guard = token;
        while (idx < 1378 && Messages_es_ES.table[idx] == null) {
          idx += 2;
          if (guard == null) {
            break;
          }
        }
      }

      @Override
      public boolean hasMoreElements() {
        // Iteration ends once the index passes the last key cell.
        return idx < 1378;
      }

      @Override
      public Object nextElement() {
        // Returns the current key, then moves to the next occupied key cell, skipping empty ones
        // two cells at a time.
        Object key = Messages_es_ES.table[idx];
        do {
          idx += 2;
        } while (idx < 1378 && Messages_es_ES.table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // Returns form 0 only for n equal to 1; every other count, zero included, uses form 1.
    return n != 1L ? 1 : 0;
  }

  public ResourceBundle getParent() {
    return parent;
  }

  private static char[] toChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x33;
    }
    return chars;
  }

  private static final String decodeString(int key, char[] chars)
  {
    int i = chars.length;
    int j = key; int k = 0;
    while (i > k)
    {
      switch (k % 7)
      {
        case 0:
          // Each character is XORed with the key combined with one of seven constants, chosen by
          // position modulo 7. The result is interned.
          chars[k] = ((char)(chars[k] ^ (j ^ 0x54)));
          break;
        case 1:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x7F)));
          break;
        case 2:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x1B)));
          break;
        case 3:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x1A)));
          break;
        case 4:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x57)));
          break;
        case 5:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x15)));
          break;
        default:
          chars[k] = ((char)(chars[k] ^ (j ^ 0x33)));
      }
      k++;
    }
    return new String(chars).intern();
  }
}
