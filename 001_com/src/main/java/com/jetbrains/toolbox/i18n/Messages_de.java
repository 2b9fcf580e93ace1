/*
 * Serves German translations as a ResourceBundle backed by one fixed array built at class load.
 * Even slots hold msgid keys and the odd slot after each holds its translation, placed by double
 * hashing over 139 buckets. lookup probes from the key's home bucket until it finds the key or an
 * empty bucket, handleGetObject returns the singular form for plural entries, and getKeys walks
 * the even slots in array order. pluralEval picks the plural form index for a count.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translations provider for Toolbox bundled resources
 */
public class Messages_de  extends ResourceBundle {

  /**
   * Length 278 is two slots for each of 139 buckets; roughly half the buckets are empty, which
   * lets failed lookups stop.
   */
  private static final Object[] table;
  static {
    Object[] t = new Object[278];
    // The empty msgid maps to the catalog header text, so it also shows up in getKeys.
    t[0] = "";
    t[1] = "Project-Id-Version: toolbox-app\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2021-01-18 07:39\nLast-Translator: \nLanguage-Team: German\nLanguage: de_DE\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Crowdin-Project: toolbox-app\nX-Crowdin-Project-ID: PROJECT_ID\nX-Crowdin-Language: de\nX-Crowdin-File: /Messages/messages.pot\nX-Crowdin-File-ID: 277060\n";
    t[8] = "Update all action is running";
    t[9] = "Alles aktualisieren wird ausgeführt";
    t[12] = "Cannot download package description: {0}";
    t[13] = "Paketbeschreibung kann nicht heruntergeladen werden: {0}";
    t[18] = "Cannot connect to server. Information may be outdated.";
    t[19] = "Kann keine Verbindung zum Server herstellen. Die Informationen sind möglicherweise veraltet.";
    t[22] = "Registering {0} in the system…";
    t[23] = "{0} im System registrieren…";
    t[24] = "Downloading…";
    t[25] = "Wird heruntergeladen…";
    t[34] = "Update not found";
    t[35] = "Update nicht gefunden";
    t[36] = "Removing {0}…";
    t[37] = "{0} wird entfernt…";
    t[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
    t[41] = "Deinstallierung von {0} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[42] = "Failed to change applications directory";
    t[43] = "Wechsel des Anwendungsverzeichnisses fehlgeschlagen";
    t[44] = "Cannot update information";
    t[45] = "Informationen können nicht aktualisiert werden";
    t[46] = "The authorization request was rejected. You are not logged in";
    t[47] = "Die Autorisierungsanfrage wurde abgelehnt. Sie sind nicht eingeloggt";
    t[58] = "Updating all…";
    t[59] = "Alle aktualisieren…";
    t[64] = "Wrong feedjet file format, expected exactly one item";
    t[65] = "Falsches Feedjet-Dateiformat, erwartet genau ein Element";
    t[68] = "Removing the older versions…";
    t[69] = "Ältere Versionen werden entfernt…";
    t[72] = "Removing {0} {1}…";
    t[73] = "{0} {1} wird entfernt…";
    t[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
    t[81] = "Downgrade von {0} auf {1} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[82] = "Failed to rename application";
    t[83] = "Fehler beim Umbenennen der Anwendung";
    t[84] = "Internal mode enabled";
    t[85] = "Interner Modus aktiviert";
    t[86] = "Update failed: Cannot open {0}";
    t[87] = "Update fehlgeschlagen: {0} kann nicht geöffnet werden";
    t[92] = "Failed to log in. Please try again later";
    t[93] = "Anmeldung fehlgeschlagen. Bitte versuchen Sie es später erneut";
    t[94] = "Removing {0} from the system…";
    t[95] = "{0} aus dem System entfernen…";
    t[96] = "Cannot uninstall the old version: {0}";
    t[97] = "Alte Version kann nicht deinstalliert werden: {0}";
    t[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
    t[105] = "Neuinstallierung von {0} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[108] = "Cancelling…";
    t[109] = "Wird abgebrochen…";
    t[110] = "Failed to open project \"{0}\" because {1} is not installed";
    t[111] = "Projekt \"{0}\" konnte nicht geöffnet werden, da {1} nicht installiert ist";
    t[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
    t[115] = "Entfernen von {0} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[116] = "Internal mode disabled";
    t[117] = "Interner Modus deaktiviert";
    t[120] = "Uninstalling {0}…";
    t[121] = "{0} wird deinstalliert…";
    t[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
    t[127] = "Zurücksetzen von {0} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[128] = "Update available";
    // A plural entry stores both forms; index 0 is the singular and index 1 the plural chosen by
    // pluralEval.
    t[129] = new String[]{"Update verfügbar", "{0,number,integer} Updates verfügbar"};
    t[130] = "Project {0} doesn't exist";
    t[131] = "Projekt {0} ist nicht vorhanden";
    t[136] = "Downgrading…";
    t[137] = "Wird herabgestuft…";
    t[142] = "Failed to rollback application {0}: {1}";
    t[143] = "Fehler beim Zurücksetzen der Anwendung {0}: {1}";
    t[144] = "Item to re-install not found";
    t[145] = "Element zur Neuinstallierung nicht gefunden";
    t[146] = "No updates available.";
    t[147] = "Es sind keine Updates verfügbar.";
    t[150] = "Unknown error";
    t[151] = "Unbekannter Fehler";
    t[154] = "No updates available. Please update Toolbox first.";
    t[155] = "Es sind keine Updates verfügbar. Bitte aktualisieren Sie zuerst Toolbox.";
    t[158] = "Item to update to not found";
    t[159] = "Element zum Aktualisieren nicht gefunden";
    t[164] = "Moving installed tools to {0}";
    t[165] = "Installierte Tools nach {0} verschieben";
    t[166] = "Adding…";
    // An empty translation is returned as is by lookup; nothing here falls back to the msgid.
    t[167] = "";
    t[170] = "Failed to downgrade application. {0} {1}";
    t[171] = "Fehler beim Downgraden der Anwendung {0}: {1}";
    t[174] = "Not enough free space on target partition: needed {0}, available {1}";
    t[175] = "Nicht genügend freier Speicherplatz auf der Zielpartition: benötigt {0}, verfügbar {1}";
    t[176] = "Uninstalling…";
    t[177] = "Wird deinstalliert…";
    t[178] = "Rollback…";
    t[179] = "Zurücksetzen…";
    t[180] = "{0} installed";
    t[181] = "{0} installiert";
    t[182] = "{0} added";
    t[183] = "";
    t[188] = "Cannot start {0}: {1}";
    t[189] = "{0} kann nicht gestartet werden: {1}";
    t[192] = "Failed to find application for URL {0}: Invalid URL";
    t[193] = "Anwendung für URL {0} konnte nicht gefunden werden: Ungültige URL";
    t[194] = "Installing…";
    t[195] = "Wird installiert…";
    t[198] = "Removing…";
    t[199] = "Wird entfernt…";
    t[202] = "You are logged in as {0} ({1})";
    t[203] = "Sie sind als {0} ({1}) angemeldet";
    t[208] = "{0} {1} installing…";
    t[209] = "{0} {1} wird installiert…";
    t[210] = "Updating…";
    t[211] = "Wird aktualisiert…";
    t[212] = "Cannot find item to install";
    t[213] = "Das zu installierende Element kann nicht gefunden werden";
    t[214] = "{0} {1} adding…";
    t[215] = "";
    t[218] = "Item to downgrade to not found";
    t[219] = "Element zum Downgraden nicht gefunden";
    t[224] = "Failed to uninstall {0}";
    t[225] = "{0} konnte nicht deinstalliert werden";
    t[228] = "Registering…";
    t[229] = "Wird registriert…";
    t[230] = "Removing older Toolbox updates";
    t[231] = "Ältere Toolbox-Updates werden entfernt";
    t[234] = "Cannot uninstall current version: {0}";
    t[235] = "Aktuelle Version kann nicht deinstalliert werden: {0}";
    t[238] = "Cannot install requested item";
    t[239] = "Angefordertes Element kann nicht installiert werden";
    t[256] = "Applications directory changed";
    t[257] = "Anwendungsverzeichnis geändert";
    t[258] = "{0} (+{1} more)";
    t[259] = "{0} (+{1} mehr)";
    t[262] = "Failed to find application for URL {0}: {1}";
    t[263] = "Anwendung für URL {0} konnte nicht gefunden werden: {1}";
    t[264] = "{0} {1} downloading…";
    t[265] = "{0} {1} wird heruntergeladen…";
    t[270] = "Failed to update {0}. Another action is running for the same channel and application.";
    t[271] = "Update von {0} fehlgeschlagen. Es läuft eine andere Aktion für denselben Kanal und dieselbe Anwendung.";
    t[272] = "Cannot read package description";
    t[273] = "Paketbeschreibung kann nicht gelesen werden";
    t[274] = "Update failed: Incompatible application type";
    t[275] = "Update fehlgeschlagen: Inkompatibler Anwendungstyp";
    table = t;
  }

  public Messages_de() {
    super();
  }

  /**
   * Lists the plural msgids of this catalog; a new array is built on every call.
   */
  public static final String[] get_msgid_plural_table() {
    return new String[] {
      "{0,number,integer} updates available"
    };
  }

  public Object lookup(String msgid) {
    // The mask clears the sign bit so the remainder is never negative; the shift turns a bucket
    // into a key slot. A hash of 300 gives bucket 22, slot 44.
    int index = ((msgid.hashCode() & 0x7fffffff) % 139) << 1;
    {
      Object found = table[index];
      // An empty home bucket means the key is not in the table.
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[index+1];
    }
    // Step size is 1 to 137 buckets, never 0, and since 139 is prime the probe sequence can reach
    // every bucket. A hash of 300 gives 27 buckets, a step of 54 slots.
    int incr = ((msgid.hashCode() & 0x7fffffff) % 137 + 1) << 1;
    for (;;) {
      index += incr;
      // Index and step are both below 278, so one subtraction brings the index back into range,
      // e.g. 260 plus 54 is 314, which wraps to 36.
      if (!(index < table.length))
        index -= table.length;
      Object found = table[index];
      // Hitting an empty bucket ends the search as a miss; the empty buckets in the table
      // guarantee the loop ends.
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[index+1];
    }
  }

  /* (non-Javadoc)
   * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
   */
  public Object handleGetObject(String msgid) throws MissingResourceException {
    Object found = lookup(msgid);
    // Plural entries give only their singular form here; a missing key yields null, which
    // ResourceBundle turns into MissingResourceException after checking parents.
    return found instanceof String[] ? ((String[])found)[0] : found;
  }

  /* (non-Javadoc)
   * @see java.util.ResourceBundle#getKeys()
   */
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;

      {
        // Skips to the first filled key slot so hasMoreElements is correct before the first
        // nextElement.
        while (idx < Messages_de.table.length && Messages_de.table[idx] == null)
          idx += 2;
      }

      public boolean hasMoreElements() {
        // Holds because idx always rests on a filled key slot or at or past the end.
        return (idx < Messages_de.table.length);
      }

      public Object nextElement() {
        Object key = Messages_de.table[idx];

        // Moves past the returned key to the next filled key slot, in array order rather than
        // insertion order.
        do
          idx += 2;
        while (idx < Messages_de.table.length && Messages_de.table[idx] == null);

        return key;
      }
    };
  }

  public static long pluralEval(long n) {
    // A count of 1 selects form 0 and any other count, including 0, selects form 1.
    return ((n != 1) ? 1 : 0);
  }

  /**
   * Exposes the protected parent bundle that ResourceBundle sets for fallback lookups.
   */
  public ResourceBundle getParent() {
    return parent;
  }
}
