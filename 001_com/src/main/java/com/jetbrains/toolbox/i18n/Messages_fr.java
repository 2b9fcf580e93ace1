/*
 * Serves French texts for English message keys through the standard ResourceBundle lookup. One
 * static array keeps keys at even slots and their French texts in the following odd slots.
 * handleGetObject, lookup and getKeys all read that same layout. lookup locates a key by a
 * double-hash probe over the pairs, handleGetObject narrows a two-form entry to its singular text,
 * and getKeys lists the stored keys in slot order. pluralEval encodes the French counting rule as
 * index 0 or 1 into the two-form entry, and get_msgid_plural_table returns that entry's English
 * plural text.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
    /**
     * Read-only after class initialization and shared by all instances. There are 278 slots,
     * forming 139 pairs, with many pairs empty so that probes for absent keys terminate.
     */
    private static final Object[] table;

    static {
        // Slot positions follow the probe sequence lookup computes for each key, and this table
        // uses the same 278-slot layout as the Spanish bundle. A key added here must go into the
        // first free pair of its sequence, and at least one pair must remain empty.
        Object[] entries = new Object[278];
        entries[0] = "";
        // The metadata text stored with the first key declares the plural rule that pluralEval
        // reproduces.
        entries[1] = "Project-Id-Version: toolbox-app\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2021-01-18 07:39\nLast-Translator: \nLanguage-Team: French\nLanguage: fr_FR\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n > 1);\nX-Crowdin-Project: toolbox-app\nX-Crowdin-Project-ID: 386131\nX-Crowdin-Language: fr\nX-Crowdin-File: /Messages/messages.pot\nX-Crowdin-File-ID: 277060\n";
        entries[8] = "Update all action is running";
        entries[9] = "L'action Tout mettre à jour est en cours";
        entries[12] = "Cannot download package description: {0}";
        // Several French texts put a no-break space before the colon, which keeps the colon from
        // wrapping onto its own line. The MessageFormat placeholders {0} and {1} must survive any
        // change to a translation.
        entries[13] = "Impossible de télécharger la description du paquet\u00a0: {0}";
        entries[18] = "Cannot connect to server. Information may be outdated.";
        entries[19] = "Impossible de se connecter au serveur. Les informations sont peut-être obsolètes.";
        entries[22] = "Registering {0} in the system…";
        entries[23] = "Inscription de {0} dans le système…";
        entries[24] = "Downloading…";
        entries[25] = "Téléchargement…";
        entries[34] = "Update not found";
        entries[35] = "Mise à jour introuvable";
        entries[36] = "Removing {0}…";
        entries[37] = "Suppression de {0}…";
        entries[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
        entries[41] = "Échec de la désinstallation de {0}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[42] = "Failed to change applications directory";
        entries[43] = "Échec de la modification du dossier des applications";
        entries[44] = "Cannot update information";
        entries[45] = "Impossible de mettre à jour les informations";
        entries[46] = "The authorization request was rejected. You are not logged in";
        entries[47] = "La demande d'autorisation a été rejetée. Vous n'êtes pas connecté";
        entries[58] = "Updating all…";
        entries[59] = "Tout mettre à jour...";
        entries[64] = "Wrong feedjet file format, expected exactly one item";
        entries[65] = "Mauvais format de fichier feedjet, prévu pour un seul élément";
        entries[68] = "Removing the older versions…";
        entries[69] = "Suppression des anciennes versions…";
        entries[72] = "Removing {0} {1}…";
        entries[73] = "Suppression de {0} {1}…";
        entries[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
        entries[81] = "Échec du passage de {0} à {1}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[82] = "Failed to rename application";
        entries[83] = "Échec du renommage de l'application";
        entries[84] = "Internal mode enabled";
        entries[85] = "Mode interne activé";
        entries[86] = "Update failed: Cannot open {0}";
        entries[87] = "Échec de la mise à jour\u00a0: Impossible d'ouvrir {0}";
        entries[92] = "Failed to log in. Please try again later";
        entries[93] = "Échec de la connexion. Veuillez réessayer plus tard";
        entries[94] = "Removing {0} from the system…";
        entries[95] = "Suppression de {0} du système…";
        entries[96] = "Cannot uninstall the old version: {0}";
        entries[97] = "Impossible de désinstaller l’ancienne version\u00a0: {0}";
        entries[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
        entries[105] = "Échec de la réinstallation de {0}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[108] = "Cancelling…";
        entries[109] = "Annulation…";
        entries[110] = "Failed to open project \"{0}\" because {1} is not installed";
        entries[111] = "Échec de l'ouverture du projet \"{0}\" car {1} n'est pas installé";
        entries[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
        entries[115] = "Échec de la suppression de {0}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[116] = "Internal mode disabled";
        entries[117] = "Mode interne désactivé";
        entries[120] = "Uninstalling {0}…";
        entries[121] = "Désinstallation de {0}…";
        entries[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
        entries[127] = "Échec de la restauration de {0}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[128] = "Update available";
        // This is the sole array-valued entry, holding the singular at index 0 and the plural at
        // index 1. getString sees only index 0 through handleGetObject, and a caller wanting the
        // plural must use lookup together with pluralEval.
        entries[129] = new String[]{"Mise à jour disponible", "{0,number,integer} mises à jour disponibles"};
        entries[130] = "Project {0} doesn't exist";
        entries[131] = "Le projet {0} n'existe pas";
        entries[136] = "Downgrading…";
        entries[137] = "Retour à une version précédente…";
        entries[142] = "Failed to rollback application {0}: {1}";
        entries[143] = "Échec de la restauration de l'application {0}\u00a0: {1}";
        entries[144] = "Item to re-install not found";
        entries[145] = "Élément à réinstaller introuvable";
        entries[146] = "No updates available.";
        entries[147] = "Aucune mise à jour disponible.";
        entries[150] = "Unknown error";
        entries[151] = "Erreur inconnue";
        entries[154] = "No updates available. Please update Toolbox first.";
        entries[155] = "Aucune mise à jour disponible. Veuillez d'abord mettre à jour Toolbox.";
        entries[158] = "Item to update to not found";
        entries[159] = "Élément à mettre à jour introuvable";
        entries[164] = "Moving installed tools to {0}";
        entries[165] = "Déplacement des outils installés vers {0}";
        entries[166] = "Adding…";
        entries[167] = "Ajout…";
        entries[170] = "Failed to downgrade application. {0} {1}";
        entries[171] = "Échec du retour à une version précédente de l'application. {0} {1}";
        entries[174] = "Not enough free space on target partition: needed {0}, available {1}";
        entries[175] = "Pas assez d'espace libre sur la partition cible\u00a0: {0} nécessaire, {1} disponible";
        entries[176] = "Uninstalling…";
        entries[177] = "Désinstallation…";
        entries[178] = "Rollback…";
        entries[179] = "Retour…";
        entries[180] = "{0} installed";
        entries[181] = "{0} installé";
        entries[182] = "{0} added";
        entries[183] = "{0} ajouté";
        entries[188] = "Cannot start {0}: {1}";
        entries[189] = "Impossible de démarrer {0} : {1}";
        entries[192] = "Failed to find application for URL {0}: Invalid URL";
        entries[193] = "Échec de la recherche de l'application pour l'URL {0}\u00a0: URL non valide";
        entries[194] = "Installing…";
        entries[195] = "Installation…";
        entries[198] = "Removing…";
        entries[199] = "Suppression…";
        entries[202] = "You are logged in as {0} ({1})";
        entries[203] = "Vous êtes connecté en tant que {0} ({1})";
        entries[208] = "{0} {1} installing…";
        entries[209] = "Installation de {0} {1}…";
        entries[210] = "Updating…";
        entries[211] = "Mise à jour…";
        entries[212] = "Cannot find item to install";
        entries[213] = "Impossible de trouver l'article à installer";
        entries[214] = "{0} {1} adding…";
        entries[215] = "Ajout de {0} {1}…";
        entries[218] = "Item to downgrade to not found";
        entries[219] = "Élément à passer à une version antérieure introuvable";
        entries[224] = "Failed to uninstall {0}";
        entries[225] = "Échec de la désinstallation de {0}";
        entries[228] = "Registering…";
        entries[229] = "Inscription…";
        entries[230] = "Removing older Toolbox updates";
        entries[231] = "Suppression des anciennes mises à jour de Toolbox";
        entries[234] = "Cannot uninstall current version: {0}";
        entries[235] = "Impossible de désinstaller la version actuelle\u00a0: {0}";
        entries[238] = "Cannot install requested item";
        entries[239] = "Impossible d’installer l’article demandé";
        entries[256] = "Applications directory changed";
        entries[257] = "Modification du répertoire des applications";
        entries[258] = "{0} (+{1} more)";
        entries[259] = "{0} (+{1} de plus)";
        entries[262] = "Failed to find application for URL {0}: {1}";
        entries[263] = "Échec de la recherche de l'application pour l'URL {0}\u00a0: {1}";
        entries[264] = "{0} {1} downloading…";
        entries[265] = "Téléchargement de {0} {1}…";
        entries[270] = "Failed to update {0}. Another action is running for the same channel and application.";
        entries[271] = "Échec de la mise à jour de {0}. Une autre action est en cours d'exécution pour le même canal et la même application.";
        entries[272] = "Cannot read package description";
        entries[273] = "Impossible de lire la description du paquet";
        entries[274] = "Update failed: Incompatible application type";
        entries[275] = "Échec de la mise à jour\u00a0: Type d'application incompatible";
        // Publishing happens only after all slots are assigned, and the table is never written
        // again.
        table = entries;
    }

    public static final String[] get_msgid_plural_table() {
        // Allocates a fresh single-element array per call, containing the English plural
        // counterpart of the key at slot 128.
        return (new String[]{"{0,number,integer} updates available"});
    }

    // Open-addressing table with double hashing: keys at even slots, translations at the following odd slot.
    public Object lookup(final String key) {
        // The mask drops the sign bit so that the remainder stays between 0 and 138. For a hash of
        // 1000, the start is (1000 % 139) * 2 = 54.
        final int hash_val = key.hashCode() & 0x7fffffff;
        int idx = (hash_val % 139) << 1;
        {
            // The first probe needs no step, so the step is computed only if this slot holds a
            // different key.
            final Object found = table[idx];
            if (found == null)
                return null;
            // On a match, the adjacent odd slot is returned unchanged, as a String or a String
            // array.
            if (key.equals(found))
                return table[idx + 1];
        }
        // The step is between 1 and 137 pairs. Because 139 is prime, such a step reaches every
        // pair before cycling, which guarantees an empty pair is found for a missing key. For hash
        // 1000 the step is (1000 % 137 + 1) * 2 = 84, so probes go 54, 138, 222, then 306 − 278 =
        // 28.
        final int incr = ((hash_val % 137) + 1) << 1;
        for (;;) {
            idx += incr;
            // Subtracting once is enough because the step is below 278 and the index was already
            // below 278. Both values are even, so the index always lands on a key slot.
            if (idx >= 278)
                idx -= 278;
            final Object found = table[idx];
            // An empty slot ends the search. ResourceBundle then tries the parent bundle, and if
            // nothing is found it throws MissingResourceException.
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }
    }

    public Object handleGetObject(final String key) throws MissingResourceException {
        Object found = lookup(key);
        // Returning the singular text keeps getString working, because it casts the result to
        // String.
        if (found instanceof String[])
            found = ((String[])found)[0];
        return found;
    }

    /**
     * Each enumeration has its own cursor over the shared table. The keys come in slot order, and
     * the parent's keys are not included.
     */
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                // Advances to the first occupied key slot, or to 278 when the table holds no keys.
                while (idx < 278 && table[idx] == null)
                    idx += 2;
            }

            public boolean hasMoreElements() {
                return (idx < 278);
            }

            public Object nextElement() {
                final Object key = table[idx];
                // The cursor always rests on an occupied key slot or on 278, which is what
                // hasMoreElements tests.
                do idx += 2; while (idx < 278 && table[idx] == null);
                return key;
            }
        };
    }

    /**
     * Counts of 0 and 1 both select form 0, and only counts above 1 select form 1. For example, n
     * = 0 gives 0, n = 1 gives 0 and n = 2 gives 1.
     */
    public static long pluralEval(final long n) {
        return (n > 1 ? 1 : 0);
    }

    public ResourceBundle getParent() {
        // Exposes the inherited parent field, which setParent fills and ResourceBundle.getBundle
        // uses to link bundles. A null means there is no fallback bundle.
        return parent;
    }
}
