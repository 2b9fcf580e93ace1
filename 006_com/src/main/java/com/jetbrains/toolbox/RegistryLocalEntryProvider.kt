/*
 * Keeps a snapshot of installed items taken from an item model and, on a background task, posts a
 * change event whenever a new snapshot differs from the stored one. It also has a Windows-only
 * scan of per-user registry subkeys under a base key. Each subkey is matched to a detected item,
 * and its path values are read, filtered and turned into ExpiringItem records stamped with a
 * modification time. All strings used for comparisons, keys and messages come from a table filled
 * once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolEntry
import com.jetbrains.toolbox.model.Version
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.h.vF
import org.tinylog.kotlin.Logger

public class RegistryLocalEntryProvider(private val context: ItemInstaller2) : LocalEntryProvider() {
    private val lock: ReentrantLock = ReentrantLock()
    /**
     * Holds the last published snapshot, swapped as a whole, and starts empty, so a model with no
     * matching items never posts an event.
     */
    private val entries: AtomicReference<List<InstalledItem>> = AtomicReference<List<InstalledItem>>(emptyList<InstalledItem>())

    /**
     * Keeps only items whose type equals the table string, in model order. List equality compares
     * element by element, so a reordered list also counts as a change.
     */
    override fun updateLocalEntries(model: ItemModel) {
        val targetItems: MutableList<InstalledItem> = ArrayList<InstalledItem>()
        for (item in model.items()) {
            if ((((item.type()) == (strings[30])))) {
                targetItems.add(item.detectedItem())
            }
        }
        if ((targetItems != entries.get())) {
            // The snapshot is stored before the event is posted, so a listener reading entries
            // sees the new list.
            entries.set(targetItems)
            postEvent(ProfileKey.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun forceUpdate() {
        // Posts an event even when nothing has changed.
        postEvent(ProfileKey.FORCED_UPDATE)
    }

    private fun postEvent(kind: ProfileKey) {
        // Notification runs as a background task, so callers return without waiting for listeners.
        BackgroundTasks.launch(NotifyEventTask(this, kind, null))
    }

    private fun findLocalEntries(): MutableList<ExpiringItem?> {
        val result: MutableList<ExpiringItem?> = ArrayList<ExpiringItem?>()
        if (!(SystemInfo.isWindows)) return result
        val installedTools: MutableList<InstalledItem?> = context.detectedItems()
        val supportedVersion: Version = Version(strings[32])
        val TEAMCITY_KEY: String = strings[10]
        val hive: RegistryHive = RegistryHive.RegistryHive_HKCU
        // Each subkey name is treated as a version string and is used both for the item lookup and
        // for the version comparison.
        for (version: String in WindowsShell.listRegistrySubkeys(hive, TEAMCITY_KEY)) {
            // Subkeys with no detected item for the prefixed id are logged and skipped.
            val installedTool: InstalledItem? = FileUtils2.findFeedById(installedTools, (strings[7] + version))
            if (installedTool == null) {
                Logger.info((((strings[2] + version) + strings[20])))
                continue
            }
            // Versions at or above supportedVersion read a different subkey and skip trimming:
            // indexOf("") returns 0, which fails the check below.
            val info_based_registry: Boolean = (supportedVersion <= Version(version))
            val subKey: String = (if (info_based_registry) (((((TEAMCITY_KEY + '\\') + version) + strings[13]))) else (((((TEAMCITY_KEY + '\\') + version) + strings[17]))))
            for (value_name: String in WindowsShell.listRegistryValues(hive, subKey)) {
                var path: String = WindowsShell.readRegistryString(hive, subKey, value_name)
                val javaPrefixIndex: Int = path.indexOf((if (info_based_registry) ("") else (strings[27])))
                // Text before the marker is cut only when the marker appears after the first
                // character; an index of 0 or -1 leaves the path as read.
                if (javaPrefixIndex > 0) {
                    path = path.substring(javaPrefixIndex)
                }
                // Values that lack the required prefix, compared without case, are logged and
                // skipped.
                if (!(path.startsWith(strings[18], true))) {
                    Logger.info((((((((strings[28] + value_name) + strings[25]) + subKey) + strings[21])))))
                    continue
                }
                val fixedUpPath: String = FileUtils2.replaceInvalidChars(path)
                if (path != fixedUpPath) {
                    Logger.info((((((strings[9] + path) + strings[15]) + fixedUpPath))))
                    path = fixedUpPath
                }
                val dir: File = File(path)
                // Relative and missing paths are rejected one after the other, each with its own
                // log message.
                if (!(dir.isAbsolute)) {
                    Logger.info((((((((((strings[26] + path) + strings[8]) + value_name) + strings[3]) + subKey) + strings[1])))))
                    continue
                }
                if (!(dir.exists())) {
                    Logger.info((((((((((strings[31] + path) + strings[22]) + value_name) + strings[3]) + subKey) + strings[12])))))
                    continue
                }
                // The directory's own time is the starting point. The newest time among three
                // derived file paths replaces it, and a missing file reports 0, so it never raises
                // the value.
                var lastModified: Long = dir.lastModified()
                for (name: String in listOf<String>(((dir.getCanonicalPath() + File.separator) + vF.g(dir)) + strings[29], ((dir.getCanonicalPath() + File.separator) + vF.g(dir)) + strings[4], ((dir.getCanonicalPath() + File.separator) + vF.g(dir)) + strings[16])) {
                    val file: File = File(name)
                    val v: Long = file.lastModified()
                    if ((v > lastModified)) lastModified = v
                }
                Logger.a((((strings[19] + dir.getAbsolutePath()) + strings[11]) + EmptyJson.formatTimestamp(Instant.ofEpochMilli(lastModified))))
                val expiringItem: ExpiringItem = ExpiringItem(vF.g(dir), dir.getAbsolutePath(), dir.getAbsolutePath(), Instant.ofEpochMilli(lastModified))
                // The matched tool comes first, followed by every item in the current snapshot, so
                // the result depends on updateLocalEntries having run earlier.
                expiringItem.addEntry(ToolEntry.fromInstalled(installedTool, ""))
                for (entry: InstalledItem? in entries.get()) {
                    expiringItem.addEntry(ToolEntry.fromInstalled(entry, ""))
                }
                result.add(expiringItem)
            }
        }
        return result
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the class's string table from its packed, XOR-encoded form.
        init
        {
            // The loop fills 33 slots over two passes, each with its own key and first chunk
            // length. After each chunk, the character that follows it gives the length of the next
            // chunk, and the loop stops when the second pass runs out of data.
            val decoded = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '%'.code
            var offset = -1
            var key = 86
            var secondPart = false
            while (true) {
                offset++
                decoded[count++] = decode(key, prepare(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = "".length
                chunkLength = 5
                offset = -1
                key = 61
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * A chunk of a single character gets an extra XOR with 0x51 before decode runs.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that cycles through seven
         * values by position. For example, index 8 uses mask 104. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 104
                    2 -> 55
                    3 -> 108
                    4 -> 126
                    5 -> 37
                    else -> 81
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
