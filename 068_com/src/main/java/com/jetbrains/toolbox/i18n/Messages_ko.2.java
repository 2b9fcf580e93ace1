/*
 * Korean message bundle backed by a static table of alternating keys and values. lookup finds a
 * key's slot by double hashing, handleGetObject reduces plural arrays to their first form, and
 * getKeys walks the occupied key slots in table order.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ko extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;

  /**
   * Returns eight entries of the shared strings array in a fixed index order.
   */
  public static final String[] get_msgid_plural_table()
  {
    return new String[] { strings[77], strings[226], strings[693], strings[638], strings[157], strings[181], strings[40], strings[296] };
  }

  // Open-addressed hash table of key/value pairs, probed by double hashing.
  public Object lookup(String paramString) {
    // Masking the sign bit keeps k non-negative, so both modulo results are valid. Keys sit at
    // even indices with their values right after, giving 689 slots in 1378 entries.
    int k = paramString.hashCode() & 0x7FFFFFFF;
    int i1 = k % 689 << 1;
    Object localObject1 = table[i1];
    if (localObject1 == null) {
      return null;
    }
    if (paramString.equals(localObject1)) {
      return table[(i1 + 1)];
    }
    // The step is even and between 2 and 1374, so a probe never lands on a value index. For
    // example, k=700 starts at (700%689)*2=22 and steps by (700%687+1)*2=28.
    int n = k % 687 + 1 << 1;
    Object localObject3;
    do {
      i1 += n;
      if (i1 >= 1378)
        i1 -= 1378;
      localObject3 = table[i1];
      if (localObject3 == null) {
        return null;
      }
    } while (!paramString.equals(localObject3));
    return table[(i1 + 1)];
  }

  public Object handleGetObject(String paramString)
    throws MissingResourceException
  {
    Object localObject = lookup(paramString);
    // Plural messages are stored as String[], and the first element is used as the plain value.
    if ((localObject instanceof String[]))
      localObject = ((String[])localObject)[0];
    return localObject;
  }

  public Enumeration getKeys() {
    return new Enumeration()
    {
      private int idx;

      {
        String check = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        // Skip to the first occupied slot.
        while ((idx < 1378) && (table[idx] == null)) {
          idx += 2;
          if (check == null) {
            break;
          }
        }
      }

      public boolean hasMoreElements() {
        return idx < 1378;
      }

      public Object nextElement() {
        Object localObject = table[idx];
        // Skips empty slots so the next call returns the next stored key; idx reaching 1378 ends
        // hasMoreElements.
        do idx += 2; while ((idx < 1378) && (table[idx] == null));
        return localObject;
      }
    };
  }

  /**
   * Returns 0 for every count, which selects plural form index 0.
   */
  public static long pluralEval(long paramLong) {
    return 0L;
  } public ResourceBundle getParent() {
    return parent;
  }

  private static char[] stringToChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length < 2)
      arrayOfChar[0] ^= 0xb;
    return arrayOfChar;
  }

  // XORs each char with the given key and a cycling 7-entry mask.
  private static String decodeString(int paramInt, char[] paramArrayOfChar) { int i = paramArrayOfChar.length; int j = 0; int k = paramInt; char[] arrayOfChar = paramArrayOfChar;

    while (j < i) {
        int i1;
        switch (j % 7) {
        case 0:
          i1 = 66;
          break;
        case 1:
          i1 = 96;
          break;
        case 2:
          i1 = 51;
          break;
        case 3:
          i1 = 108;
          break;
        case 4:
          i1 = 47;
          break;
        case 5:
          i1 = 114;
          break;
        default:
          i1 = 11;
        }
        // Each char is XORed with the key combined with the mask entry for its position. Interning
        // makes equal decoded strings share one instance.
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ (k ^ i1));

        j++;
    }
    return new String(arrayOfChar).intern();
  }
}
