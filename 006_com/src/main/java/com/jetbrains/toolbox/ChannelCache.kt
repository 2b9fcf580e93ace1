/*
 * For items that have a channel configuration, this hook writes a message built from the item to a
 * file at "<selected id>/<resolved name>". It records that file's path in a per-item state file,
 * so later calls can find and delete it. Every save first deletes the previously recorded file and
 * its record, then writes both again. Finishing an item deletes the recorded file and the current
 * target. One reentrant lock serialises saving and removal.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class ChannelCache(private val settings: SettingsManager, private val pathResolver: PathResolver) : InstallPipelineHook() {
    override fun getStepName(): String = strings[7]

    override suspend fun onItemAdded(item: InstalledItem) {
        saveItem(item)
    }

    override suspend fun onItemChanged(item: InstalledItem, previous: InstalledItem) {
        saveItem(item)
    }

    /**
     * Removal leaves the channel file and its record in place.
     */
    override suspend fun onItemRemoved(item: InstalledItem) {
    }

    override suspend fun onItemFinished(item: InstalledItem) {
        // Finishing deletes the channel file rather than writing it again.
        removeOutdated(item)
    }

    override suspend fun onItemFailed(item: InstalledItem) {
        saveItem(item)
    }

    fun saveItem(item: InstalledItem): Unit = lock.withLock {
        // Items without a channel configuration are skipped entirely.
        item.baseItem.channelConfig() ?: return

        // The old file is deleted before the new path is computed, so a renamed target does not
        // leave a stale file behind.
        takeStoredContent(item)

        val path = getTargetPath(item)
        if (path != null) {
            val log = getLocalFile(item)

            // If building the message fails, nothing is written, but the old file and record are
            // already gone by this point.
            val message = try {
                MessageBuilder.buildMessage(item)
            } catch (e: Throwable) {
                Logger.error(e, strings[4])
                return
            }

            // The record holds only the target path, and it is written before the channel file
            // itself.
            log.parentFile.mkdirs()
            log.writeText(path)

            val channel = File(path).apply {
                parentFile.mkdirs()
            }
            channel.writeText(message, Capabilities.charset)
            // On non-Windows systems the file is readable and executable by everyone but writable
            // only by its owner.
            if (!Capabilities.isWindows) {
                channel.setReadable(true, false)
                channel.setWritable(true, true)
                channel.setExecutable(true, false)
            }
            Logger.a("${strings[1]}$channel")
        }
    }

    fun removeOutdated(item: InstalledItem): Unit = lock.withLock {
        item.baseItem.channelConfig() ?: return

        val previous = takeStoredContent(item)

        val path = getTargetPath(item)
        // takeStoredContent has already deleted the recorded file, so this also deletes the
        // current target when it differs. With record "7/a" and target "7/b", both files are gone
        // afterwards.
        if (path != null && previous != path) {
            File(path).delete()
            Logger.a("${strings[8]}$path")
        }
    }

    private fun getTargetPath(item: InstalledItem): String? {
        val id = settings.selectedId ?: return null
        val fileName = pathResolver.resolvePath(item)
        if (fileName == null) {
            Logger.a("${strings[0]}${item.describe()}${strings[9]}")
            return null
        }
        if (!isValidFileName(fileName)) {
            Logger.a("${strings[2]}$fileName${strings[11]}")
            return null
        }

        // For example, id "7" and name "x" give "7/x" on Unix.
        return "$id${File.separator}$fileName"
    }

    private fun takeStoredContent(item: InstalledItem): String {
        var previous: String = ""
        val log = getLocalFile(item)
        // A record of 1024 bytes or more is deleted without being read, and the method returns "".
        if (log.exists() && log.length() < 1024) {
            previous = log.readText()
            File(previous).delete()
            Logger.a("${strings[6]}$previous")
        }
        log.delete()
        return previous
    }

    /**
     * saveItem and removeOutdated share this lock, and it is held across all of their file
     * operations.
     */
    private var lock = ReentrantLock()

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each item gets its own state file under stateDir, named by its describe() text.
        fun getLocalFile(item: InstalledItem): File =
            ToolboxPaths.stateDir.resolveChild(item.describe().toString())

        // Builds the string table from two encoded blocks of length-prefixed segments.
        private fun decodeStrings(): Array<String> {
            @Suppress("UNCHECKED_CAST")
            val result = arrayOfNulls<String>(13) as Array<String>
            var count = 0
            for ((block, firstLength, key) in listOf(Triple("", 5, 50), Triple("", 14, 42))) {
                var length = firstLength
                var start = 0
                while (true) {
                    result[count++] = decode(key, unmask(block.substring(start, start + length)))
                    start += length
                    if (start >= block.length) break
                    length = block[start].code
                    start++
                }
            }
            return result
        }

        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A one-character segment gets an extra XOR. An empty segment would fail on
                // chars[0].
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 112
                    1 -> 92
                    2 -> 44
                    3 -> 30
                    4 -> 38
                    5 -> 88
                    else -> 91
                }
                // Each character is XORed with the key combined with a mask that repeats every 7
                // positions. For example, index 8 uses mask 92, and with key 50 it XORs with 110.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
