/*
 * Keeps a desktop entry file in an applications directory in step with installed items. Install,
 * change and refresh rebuild the entry from the item's feed data, and uninstall deletes it. The
 * companion object supplies the shared helpers. Icons are written from data URLs. Desktop files
 * are merged with what is already on disk and rewritten only when something differs. Each write or
 * delete launches external tools that refresh desktop caches. Every fixed key and text comes from
 * string tables that decodeTable builds when the companion object is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.common.asString
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(
    private val applicationsPath: String,
    channelSettings : ChannelSettingsManagerBase
) : OSLinks(channelSettings) {
    /**
     * Creates the applications directory when it is missing, so later writes into it have a
     * parent. Any throwable is only logged, so construction still succeeds.
     */
    init {
        val file = File(applicationsPath)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }

    override val name: String
        get() = strings[5]

    /**
     * Install and change both rebuild the entry from the current item alone, and the previous item
     * is not used.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) = updateDesktopEntry(item)
    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) = updateDesktopEntry(item)
    /**
     * Removal leaves the entry in place; only uninstall deletes it.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        // Items without a command never get an entry from updateDesktopEntry, so there is nothing
        // to delete.
        if (item.feedItem.`package`.command.isEmpty()) {
            return
        }
        val desktopEntryPath = retrieveItemHelperPath(item)
        val desktopEntryFile = File(desktopEntryPath)

        if (desktopEntryFile.exists()) {
            if (!desktopEntryFile.delete()) {
                errorResult(strings[15] + desktopEntryPath + "")
            }
            // Caches are refreshed only when an entry actually existed.
            updateIconCache()
        }
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) = updateDesktopEntry(item)

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // A channel suffix is derived for the file name. One specific id gives no suffix, and ids
        // starting with a given prefix lose their first two characters (for example "xyabc"
        // becomes "abc"). All other ids are used whole.
        val channelId = if (item.channelId == strings[22]) "" else {
            if (item.channelId.startsWith(strings[21])) {
                item.channelId.drop(2)
            } else {
                item.channelId
            }
        }

        // The platform's window class replaces the base name whenever platform data is present
        var windowClass: String? = baseName
        item.feedItem.intelliJPlatform?.let { windowClass = it.startupWMClass }
        // The name is the window class, then the channel suffix, then a fixed ending, resolved
        // inside applicationsPath.
        val desktopFileName = "$windowClass" + channelId + strings[19]
        return File(applicationsPath, desktopFileName).absolutePath
    }

    /**
     * Scans every known desktop entry location for other entries that declare the same window
     * class. It only logs and never changes any file.
     */
    private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
        DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(DetectedApplicationsScannerLinux.allDesktopEntriesLocations) { desktopEntry, properties ->
            // ignore itself
            if (desktopEntry == desktopFilePath) {
                return@walkDesktopEntriesLocations
            }
            // An entry conflicts when one property equals the window class being written.
            if (properties[conflictStrings[4]] == startUpWMClass) {
                Logger.warn(conflictStrings[1] + startUpWMClass + conflictStrings[5] + desktopEntry)
                val referencedPath = properties[conflictStrings[7]]
                // The error is logged only when the path referenced by the conflicting entry
                // exists on disk; otherwise only the warning is logged.
                if (File(referencedPath ?: "").exists()) {
                    Logger.error(conflictStrings[2] + referencedPath + conflictStrings[0])
                }
            }
        }
    }

    private fun updateDesktopEntry(item: LocalFeedItem) {
        val feedItem = item.feedItem
        val execStr = feedItem.`package`.command
        if (execStr.isEmpty()) {
            return
        }

        val desktopEntryPath = storeItemHelperPath(item)

        // A fixed-name file inside the install directory is deleted before each rewrite.
        val oldFile = File(item.installDir, strings[27])

        if (oldFile.exists()) {
            oldFile.delete()
        }

        // The icon lands in the channel directory, and its absolute path goes into the entry.
        val icon = writeIconIfNecessary(feedItem, item.channel.channelDirectory)
        val splitExec = getPathUnderRootDirectory(File(item.installDir), execStr)

        // A custom name wins. Otherwise the full name is used, with the quality appended for every
        // channel except one: "Name" with quality "Q" gives "Name Q".
        var appName = getCustomName(item)
        if (appName.isEmpty()) {
            appName = item.feedItem.presentableFullName
            if (item.channelId != strings[17]) {
                appName += " ${feedItem.quality.name}"
            }
        }

        val platform = feedItem.intelliJPlatform
        // Without platform data one fixed class is used. With platform data but no class, a
        // different fixed class is used.
        val startupWmClass = if (platform == null) strings[14] else platform.startupWMClass ?: strings[20]

        checkConflictingDesktopFiles(desktopEntryPath, startupWmClass)

        // The exec value is the resolved executable path followed by a fixed suffix.
        val parameters = mutableMapOf(
            strings[1] to appName,
            strings[9] to icon.absolutePath,
            strings[16] to startupWmClass,
            strings[4] to feedItem.presentableDescription,
            strings[11] to "" + splitExec.absolutePath + strings[6],
            strings[8] to strings[7],
            strings[25] to strings[13],
            strings[3] to strings[0],
            strings[23] to strings[10]
        )

        val osLinksPostfixes = feedItem.`package`.osLinksPostfixes
        // Postfixes are added after the defaults, so a postfix with the same key replaces the
        // default value.
        if (osLinksPostfixes != null) {
            parameters += osLinksPostfixes.asSequence().map { Pair(it.key, it.value.asString()) }
        }

        // No customizable fields are passed, so the file keeps exactly the updated keys plus any
        // other keys already present.
        writeDesktopFile(
            path = desktopEntryPath,
            updatedDotDesktop = parameters
        )
    }

    companion object {
        private val strings: Array<String> = decodeTable(
            28, 0x53, intArrayOf(8, 65, 1, 4, 41, 33, 83),
            "", 16, 57,
            "", 4, 9
        )

        private val companionStrings: Array<String> = decodeTable(
            20, 0xd, intArrayOf(119, 46, 103, 96, 74, 16, 13),
            "", 11, 64,
            "", 2, 50
        )

        private val conflictStrings: Array<String> = decodeTable(
            8, 1, intArrayOf(95, 53, 48, 15, 103, 11, 1),
            "", 48, 63,
            "", 18, 104
        )

        /**
         * An unparseable icon URL still yields a file: an empty one with a fixed name, so the
         * entry always gets an icon path. The extension is chosen from two media types, and any
         * other type gets none.
         */
        fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
            val dataUrl = DataUrl.fromString(feedItem.iconUrl)
            if (dataUrl == null) {
                Logger.warn(companionStrings[2] + feedItem)
                val iconFile = File(directory, companionStrings[17])
                iconFile.writeBytes(byteArrayOf())
                return iconFile
            }

            val ext = when (dataUrl.mediaType) {
                companionStrings[12] -> companionStrings[3]
                companionStrings[7] -> companionStrings[4]
                else -> ""
            }

            val iconFile = File(directory, companionStrings[13] + ext)
            val oldIcon = if (iconFile.exists()) iconFile else null
            val oldData = oldIcon?.readBytes()
            val rawData = dataUrl.rawData()

            // Identical bytes are not rewritten, so an unchanged icon keeps its file untouched.
            if (oldData == null || !oldData.contentEquals(rawData)) {
                iconFile.writeBytes(rawData)
            }

            return iconFile
        }

        /**
         * Merges rules into a desktop file. Updated keys always take their new value, other
         * existing keys are preserved, and customizable keys are added only when absent. Example:
         * on disk {A=1,B=2} and update {A=1,C=3}: C is missing, so the file is rewritten with A=1,
         * C=3, B=2.
         */
        fun writeDesktopFile(
            path : String,
            updatedDotDesktop: Map<String, String>,
            customizableFields: Map<String, String> = emptyMap()
        ) {
            val file = File(path)
            // A file that does not exist yet is always written.
            var modified = !file.exists()
            val toPreserve = mutableMapOf<String, String>()
            val toUpdate = updatedDotDesktop.toMutableMap()
            val toAddIfNotExists = customizableFields.toMutableMap()

            if (file.exists()) {
                val currentDotDesktop = parseDesktopFile(file)
                for (key in currentDotDesktop.keys) {
                    val value = currentDotDesktop[key]
                    if (value != null) {
                        if (toUpdate.containsKey(key)) {
                            if (modified || value != toUpdate[key]) {
                                modified = true
                            }
                            continue
                        }
                        // An existing value for a customizable key is kept, and the customizable
                        // value is dropped.
                        toAddIfNotExists.remove(key)
                        toPreserve[key] = value
                        continue
                    }
                    // A key whose value is null forces a rewrite.
                    modified = true
                }

                // Unchanged values still need a rewrite when some updated key is absent from the
                // file.
                if (!modified) {
                    modified = updatedDotDesktop.keys.any {
                        !currentDotDesktop.keys.contains(it)
                    }
                }
            }

            // Even an otherwise unchanged file is rewritten when a customizable field is missing.
            if (modified || toAddIfNotExists.isNotEmpty()) {
                val content = StringBuilder(companionStrings[6])
                toUpdate.putAll(toPreserve)
                toUpdate.putAll(toAddIfNotExists)
                // The header comes first, then one line per key in map insertion order: updated,
                // preserved, then added. Nothing is inserted between key and value.
                toUpdate.keys.fold(content) { builder, key -> builder.append("\n$key${toUpdate[key]}") }

                file.writeText(content.toString())
                // The file is readable by everyone, and writable and executable only by the owner.
                file.setReadable(true, false)
                file.setWritable(true, true)
                file.setExecutable(true, true)
                updateIconCache()
            }
        }

        /**
         * Looks up two tools independently and launches each without waiting. A missing tool only
         * produces a debug log.
         */
        fun updateIconCache() {
            val iconCacheTool = StandardPaths.findExecutable(companionStrings[14])
            if (iconCacheTool != null) {
                Processes.forkProcessNoWait(iconCacheTool, listOf(companionStrings[18]))
            } else {
                Logger.debug(companionStrings[19])
            }

            val applicationsTool = StandardPaths.findExecutable(companionStrings[1])
            if (applicationsTool != null) {
                Processes.forkProcessNoWait(applicationsTool, listOf(StandardPaths.applicationsLocationFile.absolutePath))
                return
            }
            Logger.debug(companionStrings[10])
        }

        /**
         * Recomputed on each access from the app-local data directory.
         */
        val iconFilename: String
            get() = File(StandardPaths.appLocalDataLocation).div(companionStrings[0]).absolutePath

        // Builds a string table from two packed segments; each entry after the first of a segment is prefixed by its length
        private fun decodeTable(
            size: Int,
            flip: Int,
            mask: IntArray,
            firstData: String,
            firstLength: Int,
            firstKey: Int,
            secondData: String,
            secondLength: Int,
            secondKey: Int
        ): Array<String> {
            // Slots that no segment fills stay empty.
            val table = Array(size) { "" }
            // The second segment starts at the index where the first one stopped.
            val next = readSegment(table, 0, firstData, firstLength, firstKey, flip, mask)
            readSegment(table, next, secondData, secondLength, secondKey, flip, mask)
            return table
        }

        private fun readSegment(
            table: Array<String>,
            start: Int,
            data: String,
            firstLength: Int,
            key: Int,
            flip: Int,
            mask: IntArray
        ): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                // Entries follow one another: the first uses the given length, and each later
                // entry is preceded by one character whose code is its length. For example, with
                // first length 3, "abc", then a character of code 2, then "de" gives "abc" and
                // "de".
                table[index++] = decode(key, data.substring(offset, offset + length), flip, mask)
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun decode(key: Int, text: String, flip: Int, mask: IntArray): String {
            val chars = text.toCharArray()
            // Single-character entries are also XORed with flip.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor flip).toChar()
            }
            for (i in chars.indices) {
                // Each character is XORed with key XOR one of seven mask values, chosen by
                // position modulo 7.
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
