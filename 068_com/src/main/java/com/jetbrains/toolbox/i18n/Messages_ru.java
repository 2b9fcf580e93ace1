package com.jetbrains.toolbox.i18n;

/**
 * Russian message bundle. Keys are stored in a hashed table with open addressing,
 * plural forms are chosen by {@link #pluralEval(long)}, and the stored string
 * table is decoded by {@link #decodeChars(String)} and {@link #decodeString(int, char[])}.
 */
public class Messages_ru extends java.util.ResourceBundle {
  public java.lang.Object lookup(java.lang.String key) {
    final int HASHSIZE = 689;
    int hashcode = key.hashCode() & 0x7fffffff;
    // The table holds key/value pairs side by side, so slot s uses indices 2s and 2s+1. For
    // example, hashcode 1000 gives slot 311, so idx is 622.
    int idx = 2 * (hashcode % HASHSIZE);
    Object found = table[idx];
    if (found == null) return null; // not found
    else if (key.equals(found))
      return table[idx + 1]; // key found at idx
    else { // rehash
      // The probe step is always between 1 and 687, never 0. For hashcode 1000 it is 314, so the
      // next idx is 1250. The loop ends only on a null slot or a matching key.
      int nexthashcode = hashcode % (HASHSIZE - 2) + 1;
      for (;;) {
        idx += 2 * nexthashcode;
        if (idx >= 2 * HASHSIZE) idx -= 2 * HASHSIZE;
        found = table[idx];
        if (found == null) return null; // not found
        else if (key.equals(found))
          return table[idx + 1]; // key found at idx
      }
    }
  }
  public java.lang.Object handleGetObject(java.lang.String key) throws java.util.MissingResourceException {
    Object found = lookup(key);
    // Plural entries are stored as String[], and a plain lookup returns their first form.
    return
      (found instanceof String[])
      ? ((String[])found)[0] : found;
  }
  public java.util.Enumeration getKeys() {
    return
      new java.util.Enumeration() {
        private int idx = 0;
        {
          // skip to the first occupied key slot
          String marker = Messages_zh_CN.XmlUtilExa();
          while (idx < 2*689 && table[idx] == null) {
            idx += 2;
            if (marker == null) break;
          }
        }
        public boolean hasMoreElements() {
          return idx < 2*689;
        }
        public java.lang.Object nextElement() {
          Object key = table[idx];
          // This moves idx to the next occupied key slot, or past the end, before returning, so
          // hasMoreElements stays accurate.
          do idx += 2; while (idx < 2*689 && table[idx] == null);
          return key;
        }
      };
  }
  public java.util.ResourceBundle getParent() {
    return parent;
  }

  // Plural function.
  public static long pluralEval(long n) {
    // Non-negative n yields 0, 1 or 2: 21 gives 0, 3 gives 1, 11 gives 2. Category 3 arises only
    // for negative n not ending in 0, such as -1.
    return ((n % 10 == 1) && (n % 100 != 11) ? 0 : (n % 10 >= 2) && (n % 10 <= 4) && ((n % 100 < 12) || (n % 100 > 14)) ? 1 : (n % 10 != 0) && ((n % 10 < 5) || (n % 10 > 9)) && ((n % 100 < 11) || (n % 100 > 14)) ? 3 : 2);
  }

  private static final java.lang.Object[] table;

  public static final String[] get_msgid_plural_table() {
    String[] pluralstrings = new String[8 /*nls*/];
    final String[] strings = Messages_ru.strings;
    pluralstrings[ 0] = strings[630];
    pluralstrings[ 1] = strings[8];
    pluralstrings[ 2] = strings[438];
    pluralstrings[ 3] = strings[564];
    pluralstrings[ 4] = strings[49];
    pluralstrings[ 5] = strings[515];
    pluralstrings[ 6] = strings[281];
    pluralstrings[ 7] = strings[93];
    return pluralstrings;
  }

  private static final java.lang.String[] strings;
  private static char[] decodeChars(String s) {
    /* Decode s to a char array. */
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // An empty string throws ArrayIndexOutOfBoundsException here.
      cs[0] ^= (char)21;
    }
    return cs;
  }
  private static String decodeString(int i, char[] cs) {
    /* Decode cs to a String. */
    for (int j = 0, xorvalue = i; j < cs.length; j++) {
      switch (j % 7) {
        case 0: xorvalue = i ^ (int)'`'; break;
        case 1: xorvalue = i ^ (int)('\u001c'); break;
        case 2: xorvalue = i ^ (int)'u'; break;
        case 3: xorvalue = i ^ (int)('@'); break;
        case 4: xorvalue = i ^ (int)'y'; break;
        case 5: xorvalue = i ^ (int)('\u0010'); break;
        case 6: xorvalue = i ^ (int)('\u0015'); break;
      }
      cs[j] ^= xorvalue;
    }
    return new String(cs).intern();
  }
}
