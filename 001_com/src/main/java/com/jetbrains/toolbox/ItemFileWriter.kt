package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Handler that writes a command file and a file pointing to it when an item gets added, updated or restored,
 * and removes them when the item is removed.
 */
class ItemFileWriter(private val settingsManager: SettingsManager, private val labelIndex: ItemLabelIndex) : ItemHandler() {
    private var lock: ReentrantLock = ReentrantLock()
    override val name: String
        get() = strings[7]

    override suspend fun onItemAdded(item: InstalledTool) {
        writeItemFiles(item)
    }

    override suspend fun onItemUpdated(item: InstalledTool, previousItem: InstalledTool) {
        writeItemFiles(item)
    }

    override suspend fun onItemPrepared(item: InstalledTool) {
        //noop
    }

    override suspend fun onItemRemoved(item: InstalledTool) {
        deleteItemFiles(item)
    }

    override suspend fun onItemRestored(item: InstalledTool) {
        writeItemFiles(item)
    }

    /**
     * Write a file with the location of the command file and the command file itself.
     * @param item Tool to be processed
     */
    fun writeItemFiles(item: InstalledTool) {
        lock.withLock {
            item.settings.intellijPlatform ?: return
            readAndRemoveLinkFile(item)
            val link = getLinkPath(item) ?: return

            val linkFile = StringHolder.linkFileOf(item)
            val command: String
            command = try {
                val builtCommand = CommandBuilder.buildCommand(item)
                builtCommand
            } catch (t: Throwable) {
                Logger.error(t, strings[11])
                return
            }

            linkFile.parentFile.mkdirs()
            linkFile.writeText(link)
            val commandFile = File(link)

            commandFile.parentFile.mkdirs()
            commandFile.writeText(command, OperatingSystem.current.scriptCharset())
            if (!OperatingSystem.current.isWindows()) {
                commandFile.setReadable(true, false)
                commandFile.setWritable(true, true)
                commandFile.setExecutable(true, false)
            }

            Logger.a(strings[4] + commandFile)
        }
    }

    /**
     * Delete a file with the location of the command file and the command file itself.
     * @param item Tool to be processed
     */
    fun deleteItemFiles(item: InstalledTool) {
        lock.withLock {
            item.settings.intellijPlatform ?: return
            val previousLink: String = readAndRemoveLinkFile(item)
            val link = getLinkPath(item) ?: return
            if (previousLink != link) {
                File(link).delete()
                Logger.a(strings[6] + link)
            }
        }
    }

    /**
     * Return the path of the command file.
     * Returns null if no location is set or no valid file name is known for the item.
     */
    private fun getLinkPath(item: InstalledTool): String? {
        val user = settingsManager.getCurrentUser() ?: return null
        val fileName: String = labelIndex.displayName(item) ?: run {
            Logger.a(strings[1] + item.toKey() + strings[9])
            return null
        }
        if (!FileUtils.isValidFileName(fileName)) {
            Logger.a(strings[0] + fileName + strings[5])
            return null
        }
        return "$user${File.separator}$fileName"
    }

    /**
     * Read and remove an old file with a link.
     * @return link from the file
     */
    private fun readAndRemoveLinkFile(item: InstalledTool): String {
        var previousLink = ""
        val linkFile = StringHolder.linkFileOf(item)
        if (linkFile.exists() && linkFile.length() < 1024) {
            previousLink = linkFile.readText()
            File(previousLink).delete()
            Logger.a(strings[8] + previousLink)
        }
        linkFile.delete()
        return previousLink
    }

    companion object {
        // String table, decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(13)
            decodeSegment(result, "", 9, 125)
            decodeSegment(result, "", 31, 89)
            return result.toTypedArray()
        }

        private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var index = -1
            var length = firstLength
            while (true) {
                index++
                out.add(decode(key, prepare(data.substring(index, index + length))))
                index += length
                if (index >= data.length) {
                    return
                }
                length = data[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 2).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 123
                    2 -> 120
                    3 -> 5
                    4 -> 31
                    5 -> 60
                    else -> 2
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
