/*
 * Holds English messages as a ResourceBundle backed by a small fixed hash table. The static
 * initializer decodes seven strings from two encoded constants into the strings array, then lays
 * them out in table as key/value pairs: keys in even slots, values in the following odd slots.
 * Lookups hash a key to one of five buckets, and handleGetObject and getKeys read that same
 * layout. An entry with plural forms stores a String[], and pluralEval chooses the form's index.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@SuppressWarnings("all")
public class Messages_en extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;
  // Decodes the message strings in two passes (key 112, then key 94) and builds the lookup table.
  static {
    java.lang.String[] _ss = new java.lang.String[7];
    int _i0 = 0;
    java.lang.String _ss_str = Messages_en.ENCODED_FIRST;
    int _ss_len = _ss_str.length();
    Object[] _tab;
    // The first chunk is 16 characters long; after that, the character just past each chunk gives
    // the next chunk's length.
    int _x1 = 16;
    int _i1 = -1;
   loop: while (true) {
      int _key = 112;
      _i1   += 1;
      java.lang.String _chunk = _ss_str.substring(_i1   , _i1   + _x1);
      int _pass = -1;
      while (true) {
        java.lang.String _decoded = decodeString(_key, toXorChars(_chunk));
        // A pass of -1 decodes from the first source and restarts the outer loop for each chunk.
        // Once that source runs out, the code switches to the second source and pass 0, which
        // stays in the inner loop until it ends.
        switch(_pass) {
            case 0:
              _ss[_i0++] = _decoded;
              if ((_i1   += _x1  ) < _ss_len) {
                _x1   = _ss_str.charAt(_i1  );
                break;
              }
              break loop;
            default:
              _ss[_i0++] = _decoded;
              if ((_i1   += _x1  ) < _ss_len) {
                _x1   = _ss_str.charAt(_i1  );
                continue loop;
              }
              _ss_str = Messages_en.ENCODED_SECOND;
              _ss_len = _ss_str.length();
              _x1   = 16;
              _i1   = -1;
              break;
        }
        _key = 94;
        _i1   += 1;
        _chunk = _ss_str.substring(_i1   , _i1   + _x1);
        _pass = 0;
      }
    }
    strings = _ss;
    // Five pairs give ten slots. Slots 4 and 6 stay null as empty buckets, and the pair at slot 8
    // holds two plural forms.
    _tab = new Object[] {
      "",
      strings[2],
      strings[6],
      strings[4],
      null,
      null,
      null,
      null,
      strings[5],
      new String[] {
        strings[0],
        strings[3],
      },
    };
    table = _tab;
  }

    private static final String ENCODED_FIRST = "";

    private static final String ENCODED_SECOND = "";

  public static final String[] get_msgid_plural_table()
  {
    return new String[] {
      strings[1],
    };
  }

  public Object lookup(String key)
  {
    Object value;
    // Clearing the sign bit keeps the remainder in 0..4. For example, a hash of 7 gives bucket 2,
    // with the key at table[4] and the value at table[5]. Each bucket holds one key, so a mismatch
    // returns null without probing.
    int idx = (key.hashCode() & 0x7FFFFFFF) % 5;
    if ((value = table[idx << 1]) != null && key.equals(value))
      return table[(idx << 1) + 1];
    return null;
  }

  public Object handleGetObject(String key) throws MissingResourceException
  {
    Object o = lookup(key);
    // For plural entries, only the first form is returned.
    return o instanceof String[] ? ((String[])o)[0] : o;
  }

  public Enumeration getKeys()
  {
    return new Enumeration()
    {
      private int idx;
      {
        String marker = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        // Moves to the first non-empty key slot.
        while (idx < 10 && table[idx] == null) {
          idx += 2;
          if (marker == null)
            break;
        }
      }
      public boolean hasMoreElements()
      {
        return idx < 10;
      }
      public Object nextElement()
      {
        Object key = table[idx];
        // Skips empty pairs, so hasMoreElements turns false once idx reaches 10.
        do idx += 2; while (idx < 10 && table[idx] == null);
        return key;
      }
    };
  }

  public static long pluralEval(long n)
  {
    // One gives index 0 and every other count gives index 1; for example, 0 gives 1.
    return n != 1 ? 1 : 0;
  }

  public ResourceBundle getParent()
  {
    return parent;
  }

  private static char[] toXorChars(String src)
  {
    char[] chars = src.toCharArray();
    // A chunk of one character gets an extra XOR before decoding.
    if (chars.length < 2) chars[0]^= 99;
    return chars;
  }

  private static String decodeString(int key, char[] seq)
  {
    for (int i = 0, len = seq.length; i < len; i++)
    {
      // Each character is XORed with the key combined with one of seven constants, chosen by
      // position modulo 7.
      switch(i % 7)
      {
        case 0: seq[i]^= (key ^ 25); break;
        case 1: seq[i]^= (key ^ 81); break;
        case 2: seq[i]^= (key ^ 106); break;
        case 3: seq[i]^= (key ^ 86); break;
        case 4: seq[i]^= (key ^ 118); break;
        case 5: seq[i]^= (key ^ 36); break;
        default: seq[i]^= (key ^ 99); break;
      }
    }
    return new String(seq).intern();
  }
}
