/*
 * Keeps an on-disk launcher script for each installed item that has an IntelliJ platform setting,
 * driven by item lifecycle callbacks. Add, change and update events rewrite the script, delete
 * events remove stale scripts, and removal leaves the files in place. Each item has a record file
 * holding the path of its last written script. Both the write and delete paths first read that
 * record, delete the script it names and the record itself, and then work from the path computed
 * now. A single lock serializes these steps.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FileCacheManager(
    private val store: Downloader,
    private val config: ItemLabels
) : ItemProcessor() {
    /**
     * Guards the read, delete and write sequence on record and script files, so concurrent
     * callbacks cannot interleave it.
     */
    private val lock = ReentrantLock()

    override fun getTitle(): String = messages[3]

    override suspend fun onItemAdded(item: InstalledItem) = writeItemFiles(item)

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) = writeItemFiles(item)

    override suspend fun onItemRemoved(item: InstalledItem) {}

    override suspend fun onItemDeleted(item: InstalledItem) = deleteStaleFiles(item)

    override suspend fun onItemUpdated(item: InstalledItem) = writeItemFiles(item)

    fun writeItemFiles(item: InstalledItem) {
        lock.withLock {
            item.settings.intellijPlatform?.let {
                // The previous script and its record are removed before anything else, so an early
                // return below leaves the item with no script and no record.
                readAndDeleteCached(item)
                val newFile = resolveTargetPath(item)
                val itemCache = resolveFile(item)
                val launchCommand = try {
                    LauncherScriptBuilder.buildCommand(item)
                } catch (ex: Throwable) {
                    VX.j.d(ex, messages[14])
                    // withLock is inline, so this returns from writeItemFiles, and the lock is
                    // still released.
                    return
                }

                if (newFile == null) {
                    VX.j.a(messages[11])
                    return
                }
                itemCache.parentFile.mkdirs()
                // The record is written before the script, so the next call can find the script
                // and delete it.
                itemCache.writeText(newFile)
                val executableFile = File(newFile)
                executableFile.apply {
                    parentFile.mkdirs()

                    writeText(launchCommand, charset = OperatingSystem.charset)

                    // Outside Windows the script becomes readable and executable by everyone and
                    // writable only by its owner.
                    if (!OperatingSystem.isWindows) {
                        setReadable(true, false)
                        setWritable(true, true)
                        setExecutable(true, false)
                    }
                }
                VX.j.a("${messages[1]}${executableFile}")
            }
        }
    }

    fun deleteStaleFiles(item: InstalledItem) {
        lock.withLock {
            item.settings.intellijPlatform?.let {
                val oldFile = readAndDeleteCached(item)
                val newFile = resolveTargetPath(item)

                // The script named by the old record is already gone at this point. This line also
                // deletes the script at the currently computed path when that path differs. For
                // example, a record of /opt/idea and a label that now gives /opt/idea2 removes
                // both files.
                if (newFile == null || oldFile == newFile) return
                File(newFile).delete()
                VX.j.a("${messages[8]}$newFile")
            }
        }
    }
    /**
     * Get the file where we intend to write the IDE executable.
     * If we don't manage to get the path, we won't delete or write any file.
     */
    private fun resolveTargetPath(item: InstalledItem): String? {
        val path = store.preferredPath ?: kotlin.run {
            VX.j.a(messages[12])
            return null
        }

        val defaultValue = config.getLabel(item)
        if (defaultValue == null) {
            VX.j.a("${messages[13]}${item.describe()}${messages[6]}")

            return null
        }
        val fileName = defaultValue
        if (!fileName.isValidFileName) {
            VX.j.a("${messages[2]}$fileName${messages[0]}")

            return null
        }
        // For path /opt/bin and file name idea, this gives /opt/bin/idea on a system whose
        // separator is /.
        return "$path${File.separator}$fileName"
    }

    private fun readAndDeleteCached(item: InstalledItem): String {
        var oldFile: String = ""
        val cacheFile = resolveFile(item)

        cacheFile.takeIf {
            // A missing record, or one of 1024 bytes or more, is ignored and yields an empty
            // result, but the record is still deleted below.
            it.exists() && it.length() < 1024
        }?.also {
            oldFile = it.readText()
            File(oldFile).delete()
            VX.j.a("${messages[4]}$oldFile")
        }
        cacheFile.delete()
        return oldFile
    }

    companion object FileLocator {

        /**
         * Decoded once when the companion initializes, and shared by all instances for log text
         * and the title.
         */
        private val messages: Array<String> = decodeMessages()

        /** File that records the path of the launcher script last written for [item]. */
        fun resolveFile(item: InstalledItem): File = item.launcherRecordFile

        // Messages are XOR-encrypted and stored as length-prefixed segments in two chunks.
        private fun decodeMessages(): Array<String> {
            val result = arrayOfNulls<String>(15)
            var count = 0
            val chunks = arrayOf("", "")
            val firstLengths = intArrayOf(14, 5)
            val keys = intArrayOf(122, 14)
            for (chunk in chunks.indices) {
                val data = chunks[chunk]
                var segmentLength = firstLengths[chunk]
                var index = 0
                while (true) {
                    result[count++] = xorDecode(keys[chunk], unmaskSingle(data.substring(index, index + segmentLength)))
                    index += segmentLength
                    if (index >= data.length) break
                    segmentLength = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            val mask = intArrayOf(105, 21, 81, 68, 28, 32, 104)
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
