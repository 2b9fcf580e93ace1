package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemSettings
import java.io.File
import org.tinylog.b.VX

class DesktopEntryProcessor(
    private val directory: String,
    channelSettings: SettingsStore,
) : CachedItemProcessor(channelSettings) {

    init {
        // Create the Desktop Entry directory if it does not exist.
        val dirFile = File(directory)
        if (!dirFile.exists()) {
            try {
                dirFile.mkdir()
            } catch (ex: Throwable) {
                VX.j.c(ex)
            }
        }
    }

    override val title: String
        get() = strings[1]

    override suspend fun onItemAdded(item: InstalledItem) {
        writeDesktopEntry(item)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        writeDesktopEntry(item)
    }

    override suspend fun onItemRemoved(item: InstalledItem) { }

    override suspend fun onItemDeleted(item: InstalledItem) {
        // Nothing to do for items without a package name.
        if (item.settings.packageInfo.packageName.isEmpty()) {
            return
        }

        val filePath = readItemText(item)
        val desktopEntryFile = File(filePath)

        if (desktopEntryFile.exists()) {
            if (desktopEntryFile.delete()) {
                Companion.installDesktopEntry()
            } else {
                ErrorReporter.report("${strings[7]}$filePath.")
            }
        }
    }

    override suspend fun onItemUpdated(item: InstalledItem) {
        writeDesktopEntry(item)
    }

    override fun resolveFilePath(item: InstalledItem, baseName: String): String {
        val strippedChannelId = if (item.channelId == strings[12]) "" else
            if (item.channelId.startsWith(strings[2])) item.channelId.drop(2) else item.channelId
        var nameTemplate = baseName
        val intellijPlatform = item.settings.intellijPlatform
        if (intellijPlatform != null) {
            nameTemplate = intellijPlatform.startupWmClass
        }

        val fileName = nameTemplate + strippedChannelId + strings[22]
        return File(directory, fileName).absolutePath
    }

    /**
     * Runs a [DesktopEntryAction] for the desktop entry at [desktopFilePath] and the given [startUpWMClass].
     *
     * @param desktopFilePath the path to a desktop entry file.
     * @param startUpWMClass The startup WM class of the item.
     */
    private fun registerDesktopEntry(desktopFilePath: String, startUpWMClass: String) {
        val patternMatchAction = DesktopEntryAction(desktopFilePath, startUpWMClass)
        LocalFileScanner.scanFiles(DesktopEntryCleaner, patternMatchAction)
    }

    private fun writeDesktopEntry(item: InstalledItem) {
        fun hasValue(text: String): Boolean {
            return text.isNotEmpty()
        }

        val settings = item.settings
        val name = settings.packageInfo.packageName
        if (!hasValue(name)) {
            return
        }

        // Writes a desktop entry file path to cache and returns the path.
        val desktopEntryPath = writeItemText(item)

        val installDirFile = File(item.installPath, strings[5])
        // Remove this file from the install directory if it exists.
        if (installDirFile.exists()) {
            installDirFile.delete()
        }

        val customIconFile = File(item.channel.file, strings[21])

        // Get the icon from the settings and save it to the file.
        val changedIcon = getChangedIconBytes(settings, customIconFile)
        if (changedIcon != null) {
            customIconFile.writeBytes(changedIcon)
        }

        // The executable binary path.
        val executableFile = FileUtils.resolveWithinRoot(File(item.installPath), name)

        // Resolve a new product name. Use as-is if a description is present.
        // Otherwise, use the item name, with the channel name appended unless the channel id matches.
        var productTitle = getItemDescription(item)
        if (!hasValue(productTitle)) {
            productTitle = item.settings.name
            if (item.channelId != strings[26]) {
                productTitle += " ${settings.channel.name}"
            }
        }

        val startupWmClass: String = settings.intellijPlatform?.startupWmClass ?: strings[18]
        registerDesktopEntry(desktopEntryPath, startupWmClass)

        // Generate a desktop entry as a map.
        val entryMap = mutableMapOf<String, Any?>(
            strings[25] to productTitle,
            strings[27] to customIconFile.absolutePath,
            strings[9] to startupWmClass,
            strings[13] to settings.categoryName,
            strings[24] to "\"${executableFile.absolutePath}${strings[0]}",
            strings[4] to strings[8],
            strings[20] to strings[11],
            strings[3] to strings[10],
            strings[15] to strings[6]
        )

        val extras = settings.packageInfo.extras
        if (extras != null) {
            entryMap.putAll(extras.asSequence().map { (key, value) -> key to value })
        }

        // Write the desktop entry to the generated file
        writeDesktopEntry(desktopEntryPath, entryMap)
    }

    companion object {
        private val manager = DesktopEntryManager()

        /** Encoded strings of this class. */
        private val strings: Array<String> = (decodeStrings("", 4, 22) + decodeStrings("", 4, 110)).toTypedArray()

        fun installDesktopEntry() {
            return manager.installDesktopEntry()
        }

        fun writeDesktopEntry(entryPath: String, entryMap: Map<String, Any?>) {
            manager.writeDesktopEntry(entryPath, entryMap)
        }

        fun getChangedIconBytes(settings: ItemSettings, customIconFile: File): ByteArray? {
            return manager.getChangedIconBytes(settings, customIconFile)
        }

        // Each chunk after the first is preceded by a character holding its length.
        private fun decodeStrings(data: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var start = 0
            while (true) {
                result.add(decode(key, prepare(data.substring(start, start + length))))
                start += length
                if (start >= data.length) {
                    return result
                }
                length = data[start].code
                start++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x29).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 2
                    2 -> 39
                    3 -> 121
                    4 -> 68
                    5 -> 99
                    else -> 41
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
