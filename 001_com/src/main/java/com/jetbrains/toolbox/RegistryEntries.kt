/*
 * Keeps a list of local tools taken from an app inventory and, on Windows, builds toolbox items
 * from application paths stored in the registry under per-feed subkeys of the current-user hive.
 * refreshFromModel filters inventory entries into an atomically held list and posts an update only
 * when that list changes, while refresh always posts a forced update. Every update runs in a
 * launched coroutine under a lock, collects registry items and passes them with the event to
 * updateItems. Each collected item carries the matching feed and the local entries as open items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolItem
import com.jetbrains.toolbox.serialization.Version
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class RegistryEntries(private val source: ToolboxOwner) : ModelProvider2() {
    /**
     * Serializes update coroutines so two collect-and-update passes never interleave their calls
     * to updateItems.
     */
    private val lock = ReentrantLock()
    /**
     * Swapped by refreshFromModel and read from update coroutines, so readers always see a
     * complete list.
     */
    private val entries: AtomicReference<List<InstalledTool>> = AtomicReference(emptyList())

    override fun refreshFromModel(model: AppInventory) {
        val stringCache = StringCache.getStringCache()
        val newEntries = ArrayList<InstalledTool>()
        for (entry in model.entries) {
            // Keeps an entry only when its current version equals a fixed table string.
            if (entry.currentVersion == strings[20]) { newEntries.add(entry.currentItem) }
            if (stringCache != null) break
        }
        // List equality is element-wise, so a rebuild with identical contents posts no event.
        if (newEntries != entries.get()) {
            entries.set(newEntries)
            postUpdate(Event.LOCAL_ENTRIES_CHANGED)
        }
    }

    override fun refresh() {
        // Forces to refresh tools
        postUpdate(Event.FORCED_UPDATE)
    }

    private fun postUpdate(event: Event) {
        CoroutineLauncher.launch {
            lock.withLock {
                updateItems(event, collectEntries())
            }
        }
    }

    private fun collectEntries(): List<ToolboxItem> {
        val stringCache = StringCache.getStringCache()
        val result = mutableListOf<ToolboxItem>()
        // Off Windows, updateItems still runs but receives an empty list.
        if (!Settings.instance.isWindowsOs) return result
        val allFeeds = source.getInstalledTools()
        val refVer = Version(strings[11])
        val path = strings[2]
        val hive = RegistryHive.RegistryHive_HKCU
        for (feedId in Registry.listRegistrySubKeys(hive, path)) {
            // Each registry subkey name becomes a feed ID by adding a fixed prefix.
            val feed = allFeeds.findFeedById("${strings[18]}${feedId}")
            if (feed == null) {
                Logger.info("${strings[31]}${feedId}${strings[3]}")
                if (stringCache == null) continue
            }
            // Subkeys whose name, read as a version, is at least refVer use one path suffix; older
            // ones use another. For newer ones the search string is empty, and indexOf("") returns
            // 0, so the trim below never fires.
            val toModifyUnits = (refVer <= Version(feedId))
            for (key in Registry.listRegistryValueNames(hive, "${path}\\${feedId}${if (toModifyUnits) strings[10] else strings[4]}")) {
                var appLocation = Registry.readRegistryValue(hive, "${path}\\${feedId}${if (toModifyUnits) strings[10] else strings[4]}", key)
                val index = appLocation.indexOf(if (toModifyUnits) "" else strings[1])
                // The location is cut only when the marker is found after the first character; a
                // result of -1 (not found) or 0 leaves it unchanged.
                if (index > 0) {
                    appLocation = appLocation.substring(index)
                }
                if (!appLocation.startsWith(strings[8], ignoreCase = true)) {
                    Logger.info("${strings[14]}${key}${strings[15]}${path}\\${feedId}${if (toModifyUnits) strings[10] else strings[4]}${strings[25]}")
                    if (stringCache == null) continue
                }
                // The cleaned path is used from here on, and any change made by cleaning is
                // logged.
                val cleanLocation = appLocation.cleanPath()
                if (appLocation != cleanLocation) {
                    Logger.info("${strings[19]}${appLocation}${strings[28]}${cleanLocation}")
                }
                val file = File(cleanLocation)
                if (!file.isAbsolute) {
                    Logger.info("${strings[26]}${cleanLocation}${strings[32]}${key}${strings[29]}${path}\\${feedId}${if (toModifyUnits) strings[10] else strings[4]}${strings[16]}")
                    if (stringCache == null) continue
                }
                if (!file.exists()) {
                    Logger.info("${strings[0]}${cleanLocation}${strings[27]}${key}${strings[29]}${path}\\${feedId}${if (toModifyUnits) strings[10] else strings[4]}${strings[17]}")
                    if (stringCache == null) continue
                }
                // Getting in-app files modified timestamps
                var modTime: Long = file.lastModified()
                // modTime becomes the latest of the file's own timestamp and three companion paths
                // built from its canonical path and base name; lastModified returns 0 for a
                // missing file, so missing companions never raise it.
                for (fName in listOf(strings[6], strings[24], strings[7])) {
                    val curModTime = File("${file.canonicalPath}${File.separator}${file.nameWithoutExtension}${fName}").lastModified()
                    if (curModTime > modTime) modTime = curModTime
                    if (stringCache != null) break
                }
                Logger.a(strings[21] + file.absolutePath + strings[30] + formatInstant(Instant.ofEpochMilli(modTime)))
                // The base name becomes the item name, and the absolute path fills both path
                // arguments.
                val regEntry = ToolboxItem(file.nameWithoutExtension, file.absolutePath, file.absolutePath, Instant.ofEpochMilli(modTime))
                // Attach the matching feed and every local entry
                regEntry.addOpenItem(ToolItem.factory.create(feed, ""))
                for (tool in entries.get()) {
                    regEntry.addOpenItem(ToolItem.factory.create(tool, ""))
                    if (stringCache != null) break
                }
                result.add(regEntry)
                if (stringCache != null) break
            }
            if (stringCache != null) break
        }
        return result
    }

    companion object {
        private val strings: Array<String>

        // Decodes the packed string table: each chunk is prefixed by its length
        init {
            // The table is filled in two passes, each with its own key and first chunk length.
            // When the first pass runs out, the state is reset for the second, and the loop ends
            // after the second.
            val table = Array(33) { "" }
            var count = 0
            var packed = ""
            var length = "".length
            var chunkLength = '\u0005'.code
            var pos = -1
            var key = 19
            var secondPart = false
            while (true) {
                pos++
                val chunk = packed.substring(pos, pos + chunkLength)
                table[count++] = decode(key, unmask(chunk))
                pos += chunkLength
                if (pos < length) {
                    // The character right after a chunk gives the next chunk's length.
                    chunkLength = packed[pos].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = "".length
                chunkLength = '('.code
                pos = -1
                key = 69
                secondPart = true
            }
            strings = table
        }

        /**
         * Only single-character strings are altered; longer ones pass through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with one of seven masks chosen by index
         * modulo 7; for example, index 8 uses the mask for 1. The result is interned, so equal
         * strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 108
                    2 -> 63
                    3 -> 47
                    4 -> 79
                    5 -> 80
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
