/*
 * Builds a list of local entries from script paths stored under HKCU registry subkeys, for Windows
 * only. An incoming EntrySet, or the start of the dispatcher, triggers a background rescan, and
 * each rescan is passed to the inherited list call while holding one lock. Each subkey name is
 * read as a version and must match a product already known to the host. Its values must hold
 * absolute paths to existing files. The newest modification time among each file and its companion
 * files becomes the entry's timestamp. Texts used by the scan come from a string table that is
 * built once per class.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

internal class RegistryEntryProvider(private val host: VersionManager) : TaskDispatcher() {
    /**
     * Held around each scan-and-list pair, so two launched jobs never run findLocalEntries or list
     * at the same time.
     */
    private val lock = ReentrantLock()

    /**
     * The last snapshot taken from handle, read later by scans on other threads; it starts as an
     * empty list.
     */
    private val entries = AtomicReference(listOf<ProductDescriptor>())

    /**
     * Keeps the current value of each local entry whose descriptorName matches one table string. A
     * rescan is triggered only when this list differs element by element from the stored one, so a
     * repeated identical EntrySet launches nothing.
     */
    override fun handle(entrySet: EntrySet) {
        val mapped = entrySet.localEntries.mapNotNull {
            if (it.descriptorName == strings[23]) {
                it.current
            } else {
                null
            }
        }

        if (mapped != entries.get()) {
            entries.set(mapped)
            dispatchEvent(ChangeType.LOCAL_ENTRIES_CHANGED)
        }
    }

    /**
     * Runs a scan on start even though no EntrySet has arrived yet.
     */
    override fun onStart() {
        dispatchEvent(ChangeType.FORCED_UPDATE)
    }

    /**
     * Returns at once, because the scan runs in the launched coroutine rather than on the caller's
     * thread.
     */
    private fun dispatchEvent(evt: ChangeType) {
        CoroutineLauncher.instance.launch {
            lock.withLock {
                list(evt, findLocalEntries())
            }
        }
    }

    private fun findLocalEntries(): List<LocalData> {
        val result = mutableListOf<LocalData>()
        // On any other platform the result is an empty list, so list still receives a result.
        if (!PlatformInfo.isWindows()) {
            return result
        }

        val existingItems = host.instances
        val thresholdVersion = Version(strings[3])
        val approvedKey = strings[21]
        val hive = RegistryHive.RegistryHive_HKCU

        val reg = WindowsShellIntegration.instance
        val keys = reg.listSubKeys(hive, approvedKey)
        // Each subkey name serves both as a product-name suffix and as a Version.
        for (versionKey in keys) {
            val productName = strings[8] + versionKey
            val descriptor = existingItems.findSingleByName(productName) ?: run {
                W7.i.b(strings[20] + versionKey + strings[5])
                continue
            }

            // Versions at or above the threshold read values from one subkey suffix. Lower
            // versions read from the other suffix and have their values trimmed.
            val version = Version(versionKey)
            val atLeastThreshold = thresholdVersion <= version
            val regsKey = approvedKey + '\\' + versionKey + (if (atLeastThreshold) {
                strings[10]
            } else {
                strings[24]

            })
            val regValues = reg.listValueNames(hive, regsKey)

            for (regValue in regValues) {
                var value = reg.readValueData(hive, regsKey, regValue)

                val removeBoundary = if (atLeastThreshold) {
                    ""
                } else {
                    strings[31]
                }

                // A boundary found at index 0 leaves the value as it is, and so does one not found
                // at all (-1). Only a boundary found later drops the text before it.
                val idx = value.indexOf(removeBoundary)
                if (idx > 0) {
                    value = value.substring(idx)
                }

                // The prefix check ignores case, and values that fail it are skipped.
                if (!value.startsWith(strings[6], true)) {
                    W7.i.b(strings[11] + regValue + strings[16] + regsKey + strings[1])
                    continue
                }

                val normalizedPath = normalizeSeparators(value)
                if (value != normalizedPath) {
                    W7.i.b(strings[9] + value + strings[27] + normalizedPath)
                }

                // Relative or missing paths are skipped, so every LocalData points to an existing
                // absolute file.
                val script = File(normalizedPath)
                if (!script.isAbsolute) {
                    W7.i.b(strings[32] + normalizedPath + strings[25] + regValue + strings[4] + regsKey + strings[17])
                    continue
                }

                if (!script.exists()) {
                    W7.i.b(strings[13] + normalizedPath + strings[14] + regValue + strings[4] + regsKey + strings[0])
                    continue
                }

                // File.lastModified returns 0 for a missing file, so an absent companion never
                // raises newest.
                var newest = script.lastModified()

                // Related files next to the script may be newer than the script itself
                listOf(
                    strings[28],
                    strings[7],
                    strings[19]
                ).forEach { suffix ->
                    val modified = File(script.canonicalPath + File.separator + script.nameWithoutExtension + suffix).lastModified()
                    if (modified > newest) {
                        newest = modified
                    }
                }

                W7.i.a(strings[30] + script.absolutePath + strings[2] + JsonHelper.formatInstant(Instant.ofEpochMilli(newest)))

                val localData = LocalData(
                    script.nameWithoutExtension,
                    script.absolutePath,
                    script.absolutePath,
                    "",
                    Instant.ofEpochMilli(newest)
                )

                // The matched descriptor is always the first settings item, followed by every
                // entry from the latest handle snapshot.
                localData.addSettingsItem(SettingsItem(descriptor, ""))
                for (entry in entries.get()) {
                    localData.addSettingsItem(SettingsItem(entry, ""))
                }

                result.add(localData)
            }
        }

        return result
    }

    companion object {
        // Encoded string table, decoded once when the class is initialised
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(33)
            // The second block writes from the index where the first stopped, which fills the 33
            // slots.
            val next = decodeBlock("", 24, 29, table, 0)
            decodeBlock("", 2, 47, table, next)
            return table as Array<String>
        }

        // Each entry after the first is prefixed by a char holding its length
        private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(key, prepare(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char entries get one extra XOR before decode.
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions. For example, index 8 uses the same mask
                // as index 1 (8 % 7 = 1).
                val mask = when (i % 7) {
                    0 -> 121
                    1 -> 103
                    2 -> 31
                    3 -> 10
                    4 -> 37
                    5 -> 35
                    else -> 79
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
