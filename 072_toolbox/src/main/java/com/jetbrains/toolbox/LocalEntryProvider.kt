/*
 * Tracks the local entries of one account from feed snapshots and, on start or when that list
 * changes, rebuilds a list of installed applications and passes it to the product manager. onEvent
 * stores the filtered list in an atomic reference and calls fire. fire submits the rebuild to a
 * background executor under a lock, and scanEntries reads that stored list. scanEntries walks
 * registry subkeys under one HKCU key, matches each subkey to an available product, reads path
 * values, checks each file and builds one AppInfo per valid path. Labels and registry paths come
 * from a string table that the companion decodes once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.tinylog.a.W9

internal class LocalEntryProvider(
    private val context: ProductManager,
) : EventHandlerBase() {

    /**
     * Swapped whole by onEvent and read by scanEntries on the executor thread, so a scan sees one
     * complete list.
     */
    private val entries = AtomicReference<List<AppEntry>>(listOf())
    /**
     * Serializes submitted rebuilds so two scans and their notifications never overlap.
     */
    private val lock = ReentrantLock()

    override fun onEvent(snapshot: FeedSnapshot) {
        val new = snapshot.localEntries
            .filter { it.accountId == strings[1] }
            .map { it.current }
        // Equality check: a snapshot that yields the same list triggers no rescan.
        if (new != entries.get()) {
            entries.set(new)
            fire(ChangeType.LOCAL_ENTRIES_CHANGED)
        }
    }

    private fun fire(changeType: ChangeType) {
        // The caller returns at once, and registry and file access run later on the executor.
        AsyncExecutor.submit { lock.withLock { context.notifyAvailableProductsChanged(changeType, scanEntries()) } }
    }

    override fun onStart() {
        // Forces one rebuild at start even though no entries have changed yet.
        fire(ChangeType.FORCED_UPDATE)
    }

    private companion object {

        private val strings: Array<String> = decodeStrings()

        // Decodes the string table: chunks of the encoded data, each prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '$'.code
            var offset = -1
            var key = 95
            var lastBlock = false
            // Each pass decodes one chunk and reads the next chunk's length from the character
            // after it. When the first block runs out, the loop switches to a second block with
            // key 114 and first length 4, and it stops once that block ends.
            while (true) {
                offset++
                decoded[count++] = unmask(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunkLength = 4
                offset = -1
                key = 114
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra XOR with 0x52 before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // Each character is XORed with key XOR a mask picked by position mod 7. For example,
            // key 95 at position 0 uses 95 xor 3 = 92.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 3
                    1 -> 22
                    2 -> 108
                    3 -> 24
                    4 -> 116
                    5 -> 103
                    else -> 82
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun scanEntries(): List<AppInfo> {
        // On other platforms the scan returns an empty list without touching the registry.
        if (!PlatformSpecific.isWindows) return listOf()
        val available = context.availableEntries
        val registry = ApplicationLoader
        val version = Version2(strings[32])
        val key = strings[25]
        val hive = RegistryHive.RegistryHive_HKCU
        return registry.listRegistrySubKeys(hive, key).mapNotNull skip@ { installedVersion ->
            val product = FileUtils.findEntry(available, strings[13] + installedVersion)
            if (product == null) {
                W9.b(strings[30] + installedVersion + strings[0])
                return@skip null
            }
            // The result of comparing against the threshold version picks which subpath suffix is
            // read below.
            val atLeastVersion = version <= Version2(installedVersion)
            val relativePathTo360 = if (atLeastVersion) "${key}\\${installedVersion}${strings[4]}" else "${key}\\${installedVersion}${strings[26]}"
            var path = registry.listRegistryValueNames(hive, relativePathTo360).mapNotNull { value ->
                val pathToApp = registry.getRegistryString(hive, relativePathTo360, value)
                // When atLeastVersion is true, indexOf("") is 0, so the path is kept whole.
                // Otherwise only an index above 0 drops the prefix.
                val index = pathToApp.indexOf(if (atLeastVersion) "" else strings[5])
                val normalized = if (index > 0) pathToApp.drop(index) else pathToApp
                if (!normalized.startsWith(strings[31], ignoreCase = true)) {
                    W9.b(strings[14] + value + strings[20] + relativePathTo360 + strings[7])
                    return@mapNotNull null
                }
                val original = FileUtils.normalize(normalized)
                if (normalized != original) W9.b(strings[8] + normalized + strings[2] + original)
                val file = File(original)
                if (!file.isAbsolute) {
                    W9.b(strings[16] + original + strings[6] + value + strings[24] + relativePathTo360 + strings[12])
                    return@mapNotNull null
                }
                if (!file.exists()) {
                    W9.b(strings[27] + original + strings[11] + value + strings[24] + relativePathTo360 + strings[29])
                    return@mapNotNull null
                }
                var lastModified = file.lastModified()
                // The newest time among the file and three sibling paths wins. A missing sibling
                // reports 0 and never wins.
                listOf(strings[9], strings[22], strings[15]).forEach { suffix ->
                    val siblingModified = File(file.canonicalPath + File.separator + file.nameWithoutExtension + suffix).lastModified()
                    if (siblingModified > lastModified) lastModified = siblingModified
                }
                W9.a(strings[23] + file.absolutePath + strings[3] + formatInstant(Instant.ofEpochMilli(lastModified)))
                val appInfo = AppInfo(file.nameWithoutExtension, file.absolutePath, file.absolutePath, Instant.ofEpochMilli(lastModified))
                // The matched product comes first, followed by one task per currently stored
                // entry.
                appInfo.addTasks(ItemEntry(product, ""))
                for (entry in entries.get()) {
                    appInfo.addTasks(ItemEntry(entry, ""))
                }
                appInfo
            }
            path
        }.flatten()
    }

}
