package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Manages the creation and removal of the command file written for an installed item,
 * together with the file that records where that command file was written.
 *
 * @property settings Manages application-wide settings, such as the directory for command files.
 * @property pathProvider Provides the logic to resolve file labels for items.
 */
class ItemFileStore(private val settings: SettingsManager, private val pathProvider: ItemLabelResolver) : ItemStageHandler() {

    // A reentrant lock to ensure thread-safe file operations.
    private val lock = ReentrantLock()

    /**
     * @return The title of this store.
     */
    override val title: String
        get() = strings[5]

    /**
     * Called when an item is started. Writes the item's command file.
     * @param item The `InstalledItem` that was started.
     */
    override suspend fun onStart(item: InstalledItem) {
        writeItemFile(item)
    }

    /**
     * Called when an item is updated. Rewrites the item's command file.
     * @param item The updated `InstalledItem`.
     * @param previous The previous version of the `InstalledItem`.
     */
    override suspend fun onUpdate(item: InstalledItem, previous: InstalledItem) {
        writeItemFile(item)
    }

    /**
     * Called when an item is removed. No file operations are performed in this state.
     * @param item The `InstalledItem` that was removed.
     */
    override suspend fun onRemove(item: InstalledItem) = Unit

    /**
     * Called when an item installation is cancelled. Removes the item's files.
     * @param item The `InstalledItem` that was cancelled.
     */
    override suspend fun onCancel(item: InstalledItem) {
        deleteItemFile(item)
    }

    /**
     * Called when an error occurs during item management. Rewrites the item's command file.
     * @param item The `InstalledItem` that encountered an error.
     */
    override suspend fun onError(item: InstalledItem) {
        writeItemFile(item)
    }

    /**
     * Writes the item's command file to disk and records its path in the package file.
     * On non-Windows systems the command file is made executable.
     *
     * @param item The `InstalledItem` for which to write the file.
     */
    fun writeItemFile(item: InstalledItem) {
        lock.withLock {
            if (item.details.shellScript == null) return // No command to write.

            // Clean up the previously written files.
            consumeFileContent(item)
            val commandFilePath = resolveFilePath(item) ?: return // Get the full path to the command file.

            val packageFile = companion.resolveFile(item)
            val command: String = try {
                // Generate the command file content.
                ShellLauncher.buildCommand(item)
            } catch (t: Throwable) {
                // Log any errors during command generation.
                Logger.error(t, strings[1])
                return
            }

            // Write the package file (a text file containing the command file path).
            packageFile.parentFile.mkdirs()
            packageFile.writeText(commandFilePath)

            // Write the generated command to the actual command file.
            val file = File(commandFilePath)
            file.parentFile.mkdirs()
            file.writeText(command, OsType.getCharset())

            // Set the command file permissions on non-Windows systems.
            if (!OsType.isWindows()) {
                file.setReadable(true, false) // Readable by all.
                file.setWritable(true, true) // Writable only by owner.
                file.setExecutable(true, false) // Executable by all.
            }
            Logger.debug("${strings[10]}$file")
        }
    }

    /**
     * Deletes the files associated with the given item, including its package file,
     * the command file recorded in it and the currently resolved command file.
     *
     * @param item The `InstalledItem` whose files should be deleted.
     */
    fun deleteItemFile(item: InstalledItem) {
        lock.withLock {
            if (item.details.shellScript == null) return // No command files to delete.
            val loadedPath: String = consumeFileContent(item)
            val commandFilePath = resolveFilePath(item) ?: return

            // Delete the resolved command file if it is not the recorded one.
            if (loadedPath != commandFilePath) {
                File(commandFilePath).delete()
                Logger.debug("${strings[4]}$commandFilePath")
            }
        }
    }

    /**
     * Resolves the full file path for the item's command file.
     * The path is constructed using the directory from `SettingsManager`
     * and a filename provided by `pathProvider`.
     *
     * @param item The `InstalledItem` for which to resolve the file path.
     * @return The full path to the command file, or `null` if the directory or
     * the item's file label cannot be resolved or the label is not a valid filename.
     */
    private fun resolveFilePath(item: InstalledItem): String? {
        val userId = settings.userId ?: return null // Cannot resolve path without the directory.
        val label: String = pathProvider.resolveLabel(item) ?: run {
            // Log if the item's file label cannot be determined.
            Logger.debug("${strings[2]}${item.toJsonString()}${strings[12]}")
            return null
        }

        // Ensure the label is a valid filename.
        if (!FileUtils.isValidFileName(label)) {
            Logger.debug("${strings[6]}$label${strings[3]}")
            return null
        }
        return "$userId${File.separator}$label"
    }

    /**
     * Reads the content of the package file associated with the item.
     * The package file is expected to contain the path to the command file.
     * It also deletes the package file and the command file named in it.
     *
     * @param item The `InstalledItem` whose associated file content should be consumed.
     * @return The path to the command file found within the package, or an empty string if none.
     */
    private fun consumeFileContent(item: InstalledItem): String {
        var text = ""
        val packageFile = companion.resolveFile(item)
        if (packageFile.exists() && packageFile.length() < 1024) {
            // Read the path of the command file from the package file.
            text = packageFile.readText()
            // Delete the command file referenced in the package file.
            File(text).delete()
            Logger.debug("${strings[8]}$text")
        }
        // Delete the package file itself.
        packageFile.delete()
        return text
    }

    companion object {
        /**
         * Resolves the package file of an item.
         */
        val companion = ItemFileResolver()
        private val strings: Array<String> = buildStrings()

        private fun decodeChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x4f).toChar()
            }
            return charArray
        }

        private fun decrypt(i: Int, charArray: CharArray): String {
            var j = 0
            while (j < charArray.size) {
                charArray[j] = (charArray[j].code xor (i xor (when (j % 7) {
                    0 -> 87
                    1 -> 56
                    2 -> 10
                    3 -> 76
                    4 -> 91
                    5 -> 108
                    else -> 79
                }))).toChar()
                j++
            }
            return String(charArray).intern()
        }

        // Decodes the string table from two length-prefixed segments, each with its own key.
        private fun buildStrings(): Array<String> {
            val arrayOfString = arrayOfNulls<String>(13)
            var i = 0
            var split = ""
            var splitLen = split.length
            var toc = 4
            var parsePos = -1
            var key = 11
            var secondPart = false
            while (true) {
                parsePos++
                arrayOfString[i++] = decrypt(key, decodeChars(split.substring(parsePos, parsePos + toc)))
                parsePos += toc
                if (parsePos < splitLen) {
                    toc = split[parsePos].code
                    continue
                }
                if (secondPart) break
                split = ""
                splitLen = split.length
                toc = 4
                parsePos = -1
                key = 72
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return arrayOfString as Array<String>
        }
    }
}
