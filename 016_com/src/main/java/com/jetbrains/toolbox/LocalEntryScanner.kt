/*
 * Keeps a list of locally installed apps taken from an EntryCollection and, on Windows, turns
 * per-version registry values under the current user's hive into ToolItem records. publish filters
 * entries by owner and, only when the filtered list differs from the stored one, swaps it in and
 * posts a ScanTask to UpdateQueue; refresh posts one every time. scanEntries, reached through the
 * static scan helper, reads subkeys, resolves file paths, picks the newest modification time and
 * attaches the matching installed app plus every published app to each item. Log texts, registry
 * paths and suffixes all come from the table f, built once in the companion's init.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import kotlin.b.sU
import kotlin.h.vg
import kotlin.text.StringsKt

import org.tinylog.a.W8

class LocalEntryScanner(private val installer: Installer) : LocalToolsProvider() {
    private val lock = ReentrantLock()
    /**
     * publish swaps in a new list rather than changing the old one, so each get() in scanEntries
     * sees a whole list.
     */
    private val entries: AtomicReference<List<InstalledApp>> = AtomicReference(sU.a())

    override fun publish(collection: EntryCollection) {
        val list = ArrayList<InstalledApp>()
        for (state in collection.getLocalEntries()) {
            if (state.getOwnerId() == f[19]) {
                list.add(state.getCurrent())
            }
        }
        // List equality compares elements in order, so the same apps in the same order post no
        // event, while a reordering does.
        if (list != entries.get()) {
            entries.set(list)
            fireUpdate(ChangeEvent.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun refresh() {
        fireUpdate(ChangeEvent.FORCED_UPDATE)
    }

    private fun fireUpdate(event: ChangeEvent) {
        UpdateQueue.post(ScanTask(this, event))
    }

    private fun scanEntries(): List<ToolItem> {
        val list = ArrayList<ToolItem>()
        // On any other platform the result is empty and the registry is never read.
        if (!PlatformInfo.current.isWindows()) {
            return list
        }
        val installed = installer.getInstalled()
        val minVersion = VersionNumber(f[27])
        val root = f[9]
        val hive = RegistryHive.RegistryHive_HKCU
        for (subKey in RegistryReader.listSubKeys(hive, root)) {
            // A subkey with no matching installed app is logged and skipped, so every item built
            // carries an app.
            val app = FileUtils.findByName(installed, f[31] + subKey)
            if (app == null) {
                W8.i.b(f[15] + subKey + f[0])
                continue
            }
            // Subkeys at or above the threshold version use a different layout
            val newLayout = minVersion.compareTo(VersionNumber(subKey)) <= 0
            // The values key is the root, a backslash, the subkey and a suffix from f that depends
            // on the layout.
            val valuesKey = if (newLayout) root + '\\' + subKey + f[26] else root + '\\' + subKey + f[16]
            for (valueName in RegistryReader.listValueNames(hive, valuesKey)) {
                var value = RegistryReader.readValue(hive, valuesKey, valueName)
                val index = StringsKt.a(value, if (newLayout) "" else f[22], 0, false, 6, null)
                if (index > 0) {
                    value = StringsKt.d(value, index)
                }
                // Values rejected here are logged with their name and key and skipped before any
                // file access.
                if (!StringsKt.c(value, f[23], true)) {
                    W8.i.b(f[2] + valueName + f[20] + valuesKey + f[13])
                    continue
                }
                val path = FileUtils.sanitize(value)
                // A value changed by sanitize is still used; the difference is only logged.
                if (value != path) {
                    W8.i.b(f[1] + value + f[10] + path)
                }
                val file = File(path)
                if (!file.isAbsolute) {
                    W8.i.b(f[3] + path + f[8] + valueName + f[11] + valuesKey + f[30])
                    continue
                }
                if (!file.exists()) {
                    W8.i.b(f[12] + path + f[17] + valueName + f[11] + valuesKey + f[7])
                    continue
                }
                // For example, a file modified at 1000 ms with one companion at 1500 ms gets 1500;
                // a missing companion reports 0 from File.lastModified and never wins.
                var lastModified = file.lastModified()
                // Use the newest modification time of the file and its companion files
                for (suffix in sU.b(arrayOf(f[28], f[25], f[4])) as List<String>) {
                    val companionModified = File(file.canonicalPath + File.separator + vg.g(file) + suffix).lastModified()
                    if (companionModified > lastModified) {
                        lastModified = companionModified
                    }
                }
                W8.i.a(f[24] + file.absolutePath + f[14] + formatInstant(Instant.ofEpochMilli(lastModified)))
                val item = ToolItem(vg.g(file), file.absolutePath, file.absolutePath, Instant.ofEpochMilli(lastModified))
                item.addEntry(ToolboxEntry(app, ""))
                // Every published app is added after the matched one, so each item gets the full
                // current snapshot.
                for (other in entries.get()) {
                    item.addEntry(ToolboxEntry(other, ""))
                }
                list.add(item)
            }
        }
        return list
    }

    companion object {
        private val f: Array<String>

        init {
            val table = arrayOfNulls<String>(33)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = '$'.code
            var index = -1
            var key = 81
            var secondPart = false
            while (true) {
                index++
                val chunk = source.substring(index, index + chunkLength)
                // After each chunk, the next chunk's length is read from the character that
                // follows it; the first part starts with a length of 36 and the second with 12.
                table[count++] = decipherString(key, toXorChars8(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].code
                    continue
                }
                // The variables reset only once, for the second part with key 64, and the end of
                // that part stops the loop.
                if (secondPart) {
                    break
                }
                // The table is stored in two parts with different keys
                source = ""
                length = "".length
                chunkLength = '\u000c'.code
                index = -1
                key = 64
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            f = table as Array<String>
        }

        @JvmStatic
        fun lockOf(scanner: LocalEntryScanner): ReentrantLock {
            return scanner.lock
        }

        @JvmStatic
        fun scan(scanner: LocalEntryScanner): List<ToolItem> {
            return scanner.scanEntries()
        }

        /**
         * Only a one-character chunk gets this extra XOR with 0x69 before decipherString.
         */
        private fun toXorChars8(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decipherString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For index 9, 9 % 7 = 2 picks 59, and with key 81 that character is XORed with 81
                // xor 59 = 106.
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 46
                    2 -> 59
                    3 -> 81
                    4 -> 127
                    5 -> 118
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern makes equal deciphered strings share one instance.
            return String(chars).intern()
        }
    }
}
