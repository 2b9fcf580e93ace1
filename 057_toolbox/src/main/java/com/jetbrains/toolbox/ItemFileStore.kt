/*
 * Writes a launcher script for each installed item to a path under a configured root folder, named
 * by the grouper's key. It records that path in a marker file inside the item's install directory.
 * Before each write or delete, the marker is read so that the previously written script is removed
 * first; a change of key therefore leaves no orphan script behind. One lock makes writeFile and
 * deleteFile exclusive, so the marker and the script are never updated by two callers at once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class ItemFileStore(
    private val settingsManager: SettingsManager,
    private val fileNameProvider: ItemGrouper
) : ItemHandler() {

    override fun getChannelName() = strings[7]

    /**
     * Both writeFile and deleteFile run under this lock. withLock releases it even when the early
     * returns inside its block are taken.
     */
    private val lock = ReentrantLock()

    override suspend fun onItemAdded(item: ToolboxItem) {
        writeFile(item)
    }

    override suspend fun onItemUpdated(item: ToolboxItem, previous: ToolboxItem) {
        writeFile(item)
    }

    override suspend fun onItemRemoved(item: ToolboxItem) {
    }

    override suspend fun onItemDeleted(item: ToolboxItem) {
        deleteFile(item)
    }

    override suspend fun onItemChanged(item: ToolboxItem) {
        writeFile(item)
    }

    fun writeFile(item: ToolboxItem) {
        lock.withLock {
            with(item.baseItem) {
                if (installation == null) {
                    return
                }
            }
            // The old script and marker are cleared before the new ones are written. If script
            // building then fails, neither the old script nor its marker is left behind.
            readAndDeleteFile(item)
            getFilePath(item)?.let { filePath ->
                val scriptFile = getTargetFile(item)
                val scriptContents = try {
                    LauncherScriptBuilder.buildScript(item)
                } catch (throwable: Throwable) {
                    Logger.error(throwable, strings[11])
                    return
                }
                scriptFile.parentFile.mkdirs()
                // The marker records the script's path, not its contents.
                scriptFile.writeText(filePath)
                File(filePath).apply {
                    parentFile.mkdirs()
                    writeText(scriptContents, Settings.instance.charset)
                    if (!Settings.instance.isWindows) {
                        // On systems other than Windows, the script is readable and executable by
                        // everyone but writable only by its owner.
                        setReadable(true, false)
                        setWritable(true, true)
                        setExecutable(true, false)
                    }
                    Logger.a(strings[5] + this)
                }
            }
        }
    }

    fun deleteFile(item: ToolboxItem) {
        lock.withLock {
            with(item.baseItem) {
                if (installation == null) {
                    return
                }
            }
            val currentFile = readAndDeleteFile(item)
            getFilePath(item)?.let { filePath ->
                if (currentFile != filePath) {
                    File(filePath).delete()
                    Logger.a(strings[1] + filePath)
                }
            }
        }
    }

    private fun getFilePath(item: ToolboxItem): String? {
        // Yields null when no root is configured, when the grouper gives no key, or when the key
        // is not a valid file name. For example, root "/home/u/bin" and key "idea" give
        // "/home/u/bin/idea".
        return settingsManager.optionalValue?.let { root ->
            val key = fileNameProvider.getKey(item) ?: run {
                Logger.a(strings[12] + item.key + strings[0])
                return null
            }

            if(!FileUtils.isValidFileName(key)) {
                Logger.a(strings[3] + key + strings[9])
                return null
            }

            root + File.separator + key
        }
    }

    /**
     * Returns the recorded script path after deleting both that script and the marker. It returns
     * an empty result when the marker is missing or is 1024 bytes or larger. The marker is deleted
     * in every case.
     */
    private fun readAndDeleteFile(item: ToolboxItem) : String =
        getTargetFile(item).let { file ->
            var result = ""
            // The marker file only holds a path, so anything larger is not read
            if (file.exists() && file.length() < 1024) {
                file.readText().also { currentFilePath ->
                    result = currentFilePath
                    File(currentFilePath).delete()
                    Logger.a(strings[6] + result)
                }
            }
            file.delete()
            result
        }

    companion object {
        // Encoded string table, decoded once when the class loads
        private val strings: Array<String> = run {
            val result = ArrayList<String>()
            for ((data, firstLength, key) in listOf(Triple("", 24, 25), Triple("", 31, 114))) {
                var length = firstLength
                var index = 0
                while (true) {
                    result.add(xorDecode(key, toChars(data.substring(index, index + length))))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                    index++
                }
            }
            result.toTypedArray()
        }

        /**
         * The marker file sits directly in the item's install directory under a fixed name from
         * the table.
         */
        fun getTargetFile(item: ToolboxItem): File =
            item.channel.installDirectory.resolve(strings[2])

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 18
                    2 -> 118
                    3 -> 119
                    4 -> 2
                    5 -> 56
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
