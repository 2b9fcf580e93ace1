/*
 * Serves Spanish texts for English message keys through the standard ResourceBundle lookup. A
 * static array stores each key at an even slot with its translation in the next slot.
 * handleGetObject calls lookup, which finds a key by hashing and probing that array, and getKeys
 * walks the same array in slot order. One entry holds two forms of a countable message.
 * handleGetObject returns its first form, while pluralEval turns a count into 0 or 1 so that a
 * caller holding the whole array from lookup can choose a form. get_msgid_plural_table supplies
 * the English plural text for that entry.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_es_ES extends ResourceBundle {
    /**
     * Shared by every instance and only read once the static block has filled it. It holds room
     * for 139 key/translation pairs, many left empty, and those empty pairs are what end a probe
     * for a missing key.
     */
    private static final Object[] table;

    static {
        // Each key sits in the first empty even slot of its own probe sequence as lookup computes
        // it, so an entry cannot be moved to another index without breaking its lookup. Adding a
        // key means finding where its probe lands. At least one pair must stay empty, or a lookup
        // for a missing key would never stop.
        Object[] entries = new Object[278];
        entries[0] = "";
        // The metadata block stored with the first key includes the plural rule that pluralEval
        // implements below.
        entries[1] = "Project-Id-Version: toolbox-app\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2021-01-29 08:30\nLast-Translator: \nLanguage-Team: Spanish\nLanguage: es_ES\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Crowdin-Project: toolbox-app\nX-Crowdin-Project-ID: 386131\nX-Crowdin-Language: es-ES\nX-Crowdin-File: /Messages/messages.pot\nX-Crowdin-File-ID: 277060\n";
        entries[8] = "Update all action is running";
        entries[9] = "La acción Actualizar todo se está ejecutando";
        // Texts containing {0} and {1} are java.text.MessageFormat patterns, so a translation must
        // keep the same placeholders, though it may place them in a different order.
        entries[12] = "Cannot download package description: {0}";
        entries[13] = "No se puede descargar la descripción del paquete: {0}";
        entries[18] = "Cannot connect to server. Information may be outdated.";
        entries[19] = "No se puede conectar al servidor. La información podría estar obsoleta.";
        entries[22] = "Registering {0} in the system…";
        entries[23] = "Registrando {0} en el sistema…";
        entries[24] = "Downloading…";
        entries[25] = "Descargando…";
        entries[34] = "Update not found";
        entries[35] = "Actualización no encontrada";
        entries[36] = "Removing {0}…";
        entries[37] = "Eliminando {0}…";
        entries[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
        entries[41] = "No se ha podido desinstalar {0}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[42] = "Failed to change applications directory";
        entries[43] = "No se ha podido cambiar el directorio de las aplicaciones";
        entries[44] = "Cannot update information";
        entries[45] = "No se puede actualizar la información";
        entries[46] = "The authorization request was rejected. You are not logged in";
        entries[47] = "Se ha rechazado la solicitud de autorización. No ha iniciado sesión";
        entries[58] = "Updating all…";
        entries[59] = "Actualizando todo…";
        entries[64] = "Wrong feedjet file format, expected exactly one item";
        entries[65] = "Formato de archivo feedjet incorrecto; se esperaba exactamente un elemento";
        entries[68] = "Removing the older versions…";
        entries[69] = "Eliminando las versiones antiguas…";
        entries[72] = "Removing {0} {1}…";
        entries[73] = "Eliminando {0} {1}…";
        entries[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
        entries[81] = "No se ha podido volver de la versión {0} a {1}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[82] = "Failed to rename application";
        entries[83] = "No se ha podido cambiar el nombre de la aplicación";
        entries[84] = "Internal mode enabled";
        entries[85] = "Modo interno habilitado";
        entries[86] = "Update failed: Cannot open {0}";
        entries[87] = "Error al actualizar: no se puede abrir {0}";
        entries[92] = "Failed to log in. Please try again later";
        entries[93] = "No se ha podido iniciar sesión. Vuelva a intentarlo más tarde";
        entries[94] = "Removing {0} from the system…";
        entries[95] = "Eliminando {0} del sistema…";
        entries[96] = "Cannot uninstall the old version: {0}";
        entries[97] = "No se puede desinstalar la versión antigua: {0}";
        entries[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
        entries[105] = "No se ha podido reinstalar {0}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[108] = "Cancelling…";
        entries[109] = "Cancelando…";
        entries[110] = "Failed to open project \"{0}\" because {1} is not installed";
        entries[111] = "No se ha podido abrir el proyecto «{0}» porque {1} no está instalado";
        entries[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
        entries[115] = "No se ha podido eliminar {0}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[116] = "Internal mode disabled";
        entries[117] = "Modo interno deshabilitado";
        entries[120] = "Uninstalling {0}…";
        entries[121] = "Desinstalando {0}…";
        entries[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
        entries[127] = "No se ha podido revertir {0}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[128] = "Update available";
        // This is the only array-valued entry. Index 0 holds the singular form and index 1 the
        // plural form, which uses a MessageFormat integer placeholder. handleGetObject returns
        // index 0, so the plural form is reachable only through lookup.
        entries[129] = new String[]{"Actualización disponible", "{0,number,integer} actualizaciones disponibles"};
        entries[130] = "Project {0} doesn't exist";
        entries[131] = "El proyecto {0} no existe";
        entries[136] = "Downgrading…";
        entries[137] = "Volviendo a versión anterior…";
        entries[142] = "Failed to rollback application {0}: {1}";
        entries[143] = "No se ha podido revertir la aplicación {0}: {1}";
        entries[144] = "Item to re-install not found";
        entries[145] = "Elemento para reinstalar no encontrado";
        entries[146] = "No updates available.";
        entries[147] = "Ninguna actualización disponible.";
        entries[150] = "Unknown error";
        entries[151] = "Error desconocido";
        entries[154] = "No updates available. Please update Toolbox first.";
        entries[155] = "Ninguna actualización disponible. Actualice Toolbox primero.";
        entries[158] = "Item to update to not found";
        entries[159] = "No se encuentra el elemento al que actualizar";
        entries[164] = "Moving installed tools to {0}";
        entries[165] = "Moviendo las herramientas instaladas a {0}";
        entries[166] = "Adding…";
        entries[167] = "Añadiendo…";
        entries[170] = "Failed to downgrade application. {0} {1}";
        entries[171] = "No se ha podido volver a la versión anterior de la aplicación. {0} {1}";
        entries[174] = "Not enough free space on target partition: needed {0}, available {1}";
        entries[175] = "No hay suficiente espacio libre en la partición de destino: se necesitan {0}. {1} disponibles";
        entries[176] = "Uninstalling…";
        entries[177] = "Desinstalando…";
        entries[178] = "Rollback…";
        entries[179] = "Revertir…";
        entries[180] = "{0} installed";
        entries[181] = "{0} instalada";
        entries[182] = "{0} added";
        entries[183] = "Se ha añadido {0}";
        entries[188] = "Cannot start {0}: {1}";
        entries[189] = "No se puede iniciar {0}: {1}";
        entries[192] = "Failed to find application for URL {0}: Invalid URL";
        entries[193] = "No se ha podido encontrar la aplicación para la URL {0}: URL no válida";
        entries[194] = "Installing…";
        entries[195] = "Instalando…";
        entries[198] = "Removing…";
        entries[199] = "Eliminando…";
        entries[202] = "You are logged in as {0} ({1})";
        entries[203] = "Ha iniciado sesión como {0} ({1})";
        entries[208] = "{0} {1} installing…";
        entries[209] = "Instalando {0} {1}…";
        entries[210] = "Updating…";
        entries[211] = "Actualizando…";
        entries[212] = "Cannot find item to install";
        entries[213] = "No se puede encontrar el elemento para instalar";
        entries[214] = "{0} {1} adding…";
        entries[215] = "Añadiendo {0} {1}…";
        entries[218] = "Item to downgrade to not found";
        entries[219] = "No se encuentra el elemento al que volver";
        entries[224] = "Failed to uninstall {0}";
        entries[225] = "No se ha podido desinstalar {0}";
        entries[228] = "Registering…";
        entries[229] = "Registrándose…";
        entries[230] = "Removing older Toolbox updates";
        entries[231] = "Eliminando actualizaciones antiguas de Toolbox";
        entries[234] = "Cannot uninstall current version: {0}";
        entries[235] = "No se puede desinstalar la versión actual: {0}";
        entries[238] = "Cannot install requested item";
        entries[239] = "No se puede instalar el elemento solicitado";
        entries[256] = "Applications directory changed";
        entries[257] = "Se ha cambiado el directorio de las aplicaciones";
        entries[258] = "{0} (+{1} more)";
        entries[259] = "{0} (+{1} más)";
        entries[262] = "Failed to find application for URL {0}: {1}";
        entries[263] = "No se ha podido encontrar la aplicación para la URL {0}: {1}";
        entries[264] = "{0} {1} downloading…";
        entries[265] = "Descargando {0} {1}…";
        entries[270] = "Failed to update {0}. Another action is running for the same channel and application.";
        entries[271] = "No se ha podido actualizar {0}. Se está ejecutando otra acción para el mismo canal y aplicación.";
        entries[272] = "Cannot read package description";
        entries[273] = "No se puede leer la descripción del paquete";
        entries[274] = "Update failed: Incompatible application type";
        entries[275] = "Error al actualizar: tipo de aplicación no compatible";
        // The array is assigned to the static final field only after every slot is set, so the
        // table is complete once class initialization finishes.
        table = entries;
    }

    /**
     * Builds a new one-element array on each call. It holds the English plural text belonging to
     * the key stored at slot 128.
     */
    public static final String[] get_msgid_plural_table() {
        return (new String[]{"{0,number,integer} updates available"});
    }

    // Open-addressing table with double hashing: keys at even slots, translations at the following odd slot.
    public Object lookup(final String key) {
        // Clearing the sign bit keeps the remainder non-negative, so it is a valid pair index. For
        // a hash of 300, the first slot is (300 % 139) * 2 = 44.
        final int hash_val = key.hashCode() & 0x7fffffff;
        int idx = (hash_val % 139) << 1;
        {
            // The first probe is done outside the loop so that the step is computed only after a
            // collision. An empty slot here means the key is not in this bundle.
            final Object found = table[idx];
            if (found == null)
                return null;
            // A match returns the value slot, which holds either a String or the two-element
            // String array.
            if (key.equals(found))
                return table[idx + 1];
        }
        // Measured in pairs, the step runs from 1 to 137 and is never a multiple of 139. Because
        // 139 is prime, any such step visits all 139 pairs before repeating, so an empty pair is
        // always reached. For hash 300 the step is (300 % 137 + 1) * 2 = 54, giving probes at 44,
        // 98, 152, 206 and 260, then 314 − 278 = 36.
        final int incr = ((hash_val % 137) + 1) << 1;
        for (;;) {
            idx += incr;
            // Wraps around the 278-slot array. The index stays even because both the start and the
            // step are even, so a key is never compared against a translation slot.
            if (idx >= 278)
                idx -= 278;
            final Object found = table[idx];
            // Returning null sends handleGetObject's caller, the ResourceBundle machinery, on to
            // the parent bundle, or it throws MissingResourceException.
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }
    }

    public Object handleGetObject(final String key) throws MissingResourceException {
        Object found = lookup(key);
        // Reduces the two-form entry to its singular text, so getString receives a String rather
        // than an array it could not cast.
        if (found instanceof String[])
            found = ((String[])found)[0];
        return found;
    }

    /**
     * Yields only this bundle's own keys, in ascending slot order rather than insertion or
     * alphabetical order.
     */
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                // Skips leading empty pairs so that hasMoreElements is already correct before the
                // first nextElement call.
                while (idx < 278 && table[idx] == null)
                    idx += 2;
            }

            public boolean hasMoreElements() {
                return (idx < 278);
            }

            public Object nextElement() {
                final Object key = table[idx];
                // Moves past the returned key and any empty pairs after it, leaving idx at the
                // next key, or at 278 once the keys run out.
                do idx += 2; while (idx < 278 && table[idx] == null);
                return key;
            }
        };
    }

    /**
     * A count of exactly 1 selects form 0, and every other count selects form 1. For example, n =
     * 0 gives 1, n = 1 gives 0 and n = 5 gives 1.
     */
    public static long pluralEval(final long n) {
        return (n != 1 ? 1 : 0);
    }

    /**
     * Returns the inherited parent field, which setParent fills and ResourceBundle.getBundle uses
     * to chain bundles. A null here means a missing key has no fallback.
     */
    public ResourceBundle getParent() {
        return parent;
    }
}
