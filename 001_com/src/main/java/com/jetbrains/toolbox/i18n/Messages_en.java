/*
 * Serves English messages as a ResourceBundle over a six-slot array holding the catalog header and
 * one plural entry. lookup hashes the msgid into one of three buckets and checks only that bucket,
 * handleGetObject returns the singular form of plural entries, and getKeys lists the filled key
 * slots. pluralEval picks the plural form index for a count.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translations provider for Toolbox bundled resources
 */
public class Messages_en  extends ResourceBundle {

  private static final Object[] table;
  static {
    // Three buckets of two slots each; bucket 1 stays empty.
    Object[] t = new Object[6];
    t[0] = "";
    t[1] = "Project-Id-Version: \nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2020-12-22 17:56+0100\nLast-Translator: \nLanguage-Team: \nLanguage: en\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Generator: Poedit 2.4.2\n";
    t[4] = "Update available";
    // Index 0 is the singular form, index 1 the plural form chosen by pluralEval.
    t[5] = new String[]{"Update available", "{0,number,integer} updates available"};
    table = t;
  }

  public Messages_en() {
    super();
  }

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      "{0,number,integer} updates available"
    };
  }

  public Object lookup(String msgid) {
    // The sign bit is masked so the bucket is 0, 1 or 2, then doubled to a key slot, e.g. a hash
    // of 7 gives bucket 1, slot 2.
    int index = ((msgid.hashCode() & 0x7fffffff) % 3) << 1;
    {
      Object found = table[index];
      if (found == null)
        return null;
      // With no probing, a key is found only at its home bucket; any mismatch is a miss.
      if (msgid.equals(found))
        return table[index+1];
      else return null;
    }
  }

  /* (non-Javadoc)
   * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
   */
  public Object handleGetObject(String msgid) throws MissingResourceException {
    Object found = lookup(msgid);
    // A missing key gives null, which ResourceBundle turns into MissingResourceException after
    // checking parents.
    return found instanceof String[] ? ((String[])found)[0] : found;
  }

  /* (non-Javadoc)
   * @see java.util.ResourceBundle#getKeys()
   */
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;

      {
        // Positions idx on the first filled key slot before any call.
        while (idx < Messages_en.table.length && Messages_en.table[idx] == null)
          idx += 2;
      }

      public boolean hasMoreElements() {
        return (idx < Messages_en.table.length);
      }

      public Object nextElement() {
        Object key = Messages_en.table[idx];

        // Jumps over empty buckets so the next key slot checked is filled or past the end.
        do
          idx += 2;
        while (idx < Messages_en.table.length && Messages_en.table[idx] == null);

        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // A count of 1 selects form 0 and any other count selects form 1.
    return ((n != 1) ? 1 : 0);
  }

  public ResourceBundle getParent() {
    return parent;
  }
}
