/*
 * Keeps one desktop entry file per installed tool in a fixed directory, which is created when the
 * handler is built if it is missing. Add, update and restore events all run installDesktopEntry:
 * it records the entry path through the base class's cache file, writes an icon, and passes a
 * key-value map to DesktopEntryManager.writeDesktopEntry. Removal reads the recorded path back and
 * deletes that file, then either throws when deletion fails or calls DesktopEntryManager.cleanup.
 * All keys and fixed values come from the companion's strings table, which is built once on first
 * use.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryHandler(private val directory: String, channelSettings: SettingsStore) :
    FileBackedHandler(channelSettings) {

    override val name: String
        get() = strings[20]

    /**
     * Only the last path level is created (mkdir, not mkdirs), and any Throwable is logged instead
     * of rethrown, so construction always completes.
     */
    init {
        val de = File(directory)
        if (!de.exists()) {
            try {
                de.mkdir()
            } catch (t: Throwable) {
                Logger.c(t)
            }
        }
    }

    override suspend fun onItemAdded(item: InstalledTool) {
        installDesktopEntry(item)
    }

    override suspend fun onItemUpdated(item: InstalledTool, previous: InstalledTool) {
        installDesktopEntry(item)
    }

    override suspend fun onItemPrepared(item: InstalledTool) {}

    override suspend fun onItemRemoved(item: InstalledTool) {
        // Items with no artifact file name never got an entry, because installDesktopEntry returns
        // early for them, so there is nothing to delete.
        if (item.settings.artifact.fileName.isEmpty()) return
        // This is the recorded entry path, not an icon, and readItemFile deletes the cache record
        // as it reads it.
        val iconPath = readItemFile(item)
        val icon = File(iconPath)
        // The else belongs to the inner if. Cleanup runs only after a successful delete, a failed
        // delete throws, and a missing file does nothing.
        if (icon.exists()) if (!icon.delete()) {
            ErrorThrower.throwWithCause(strings[12] + iconPath + ".")
        } else DesktopEntryManager.cleanup()
    }

    override suspend fun onItemRestored(item: InstalledTool) {
        installDesktopEntry(item)
    }

    @Suppress("NAME_SHADOWING")
    override fun buildFilePath(item: InstalledTool, baseName: String): String {
        // A channel equal to strings[27] gets no suffix, and a channel starting with strings[7]
        // drops its first two characters. Any other channel uses its whole name.
        val instSuffix = when {
            item.channelName == strings[27] -> ""
            item.channelName.startsWith(strings[7]) -> item.channelName.drop(2)
            else -> item.channelName
        }
        // When the item has a startup WM class, it replaces the title from the base class. The
        // result is directory/(name + suffix + strings[25]) as an absolute path.
        @Suppress("NAME_SHADOWING") val baseName = item.settings.intellijPlatform?.startupWmClass ?: baseName
        return File(
            directory,
            baseName + instSuffix + strings[25]
        ).absolutePath
    }

    private fun createDesktopEntry(desktopFilePath: String, startUpWMClass: String) {
        // This runs before the entry is written, with the target path and the WM class that the
        // entry will carry.
        DesktopEntryCleaner.forEachEntry(
            FileExistenceWarner(desktopFilePath, startUpWMClass)
        )
    }

    @Suppress("NAME_SHADOWING")
    private fun installDesktopEntry(item: InstalledTool) {
        val settings = item.settings
        val archiveName = settings.artifact.fileName
        if (archiveName.isEmpty()) return
        // writeItemFile runs first so the cache file holds this exact path, and a later
        // onItemRemoved deletes this file instead of recomputing the path.
        val writtenPath = writeItemFile(item)
        val initialDesktopFile = File(item.installPath, strings[0])
        // A file named strings[0] in the install directory is removed before the new entry is
        // written, and the result of delete is ignored.
        if (initialDesktopFile.exists()) initialDesktopFile.delete()
        val metaDir = item.channel.file
        val iconPath = File(metaDir, strings[19])
        // The icon is written into the channel's file directory only when decodeIcon returns
        // bytes. Either way, the entry points at iconPath.
        val encodedIcon: ByteArray? = DesktopEntryManager.decodeIcon(settings, iconPath)
        if (encodedIcon != null)
            iconPath.writeBytes(encodedIcon)
        val startScriptPath = FileUtils2.resolveInside(File(item.installPath), archiveName)
        // The entry name is the custom name from the install config. If that is empty, it is the
        // display name, and the build number is appended unless the channel is strings[26].
        var decodedString = getItemDescription(item)
        if (decodedString.isEmpty()) {
            decodedString = settings.displayName
            val flag = item.channelName != strings[26]
            if (flag) {
                decodedString += " " + settings.platformVersionInfo.buildNumber
            }
        }
        // Used both for the StartupWMClass-style value and for the warning check, with strings[16]
        // as the fallback.
        val nameString = settings.intellijPlatform?.startupWmClass ?: strings[16]
        createDesktopEntry(writtenPath, nameString)
        val pairs = mutableMapOf<String, String?>(
            strings[9] to decodedString,
            strings[1] to iconPath.absolutePath,
            strings[2] to nameString,
            strings[17] to settings.descriptionText,
            strings[3] to "\"${startScriptPath.absolutePath}" + strings[23],
            strings[11] to strings[8],
            strings[6] to strings[5],
            strings[15] to strings[24],
            strings[10] to strings[14],
        )
        // Metadata pairs are added last, so any metadata key equal to a fixed key replaces the
        // fixed value.
        settings.artifact.metadata?.let { metadata ->
            pairs.putAll(metadata.asSequence().map(JsonEntryMapper))
        }
        DesktopEntryManager.writeDesktopEntry(writtenPath, pairs)
    }

    companion object {
        /**
         * Holds 28 entries, indexed directly throughout the class.
         */
        private val strings = buildStrings()

        /**
         * Only a one-character string gets an extra XOR with 11. Longer strings pass through
         * unchanged.
         */
        private fun splitChars(s: String): CharArray = s.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 11).toChar()
            }
        }

        /**
         * Each char is XORed with key ^ a value chosen by i % 7. For example, i = 8 gives 8 % 7 =
         * 1, so the char is XORed with key ^ 104. The result is interned.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            var i = 0
            var j = chars.size
            while (i < j) {
                chars[i] = (chars[i].code xor (key xor when(i % 7) {
                    0 -> 101
                    1 -> 104
                    2 -> 54
                    3 -> 71
                    4 -> 67
                    5 -> 119
                    else -> 11
                })).toChar()
                i++
            }
            return String(chars).intern()
        }

        // Decodes the string table in two passes, each with its own key
        private fun buildStrings(): Array<String> {
            val result = arrayOfNulls<String>(28)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 9
            var position = -1
            var key = 60
            var secondPass = false
            // Each chunk after the first is preceded by one char whose code gives its length. The
            // loop skips that char, takes the chunk and reads the next length. It then repeats
            // once over a second source with a start length of 4 and key 29.
            while (true) {
                position++
                result[index++] = decryptString(key, splitChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (secondPass) break
                source = ""
                length = source.length
                chunkLength = 4
                position = -1
                key = 29
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
