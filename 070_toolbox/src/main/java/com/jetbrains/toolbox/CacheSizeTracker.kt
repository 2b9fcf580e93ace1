/*
 * CacheSizeTracker sums the disk size of non-current install directories across enabled entries.
 * It caches each measured directory by path in a concurrent map, so a path is measured only on its
 * first sighting. Cache keys whose directory no longer exists are pruned after each run. The
 * stored total, read by formatTotalSize, changes only when a new sum differs, and only then is the
 * signal passed to SignalAwaiter.await. Log messages come from a string table built once in the
 * companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductFeedState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class CacheSizeTracker {
    private val signal = EventEmitter<Unit>()
    private val directorySizes = ConcurrentHashMap<String, Long>()
    /**
     * Last computed total; 0 until calculateSizes first finds a different sum.
     */
    private var totalSize: Long = 0L

    fun formatTotalSize(): String = FileUtil.formatBytes(totalSize, 1)

    suspend fun calculateSizes(entries: List<ProductFeedState>) {
        Logger.info(strings[4])
        // Sums the sizes of every install directory of enabled entries except the current one.
        val totalBytes = entries.fold(0L) { acc, entry ->
            if (entry.isDisabled()) return@fold acc
            val primaryDirectoryName = entry.currentItem.installPath
            // Starting from acc carries the running total across entries.
            var directorySizeInBytes = acc
            for (item in entry.items) {
                val installPath = item.installPath
                if (primaryDirectoryName == installPath) continue
                // Cached sizes are reused while the key stays in the map, so later changes inside
                // a directory are not re-measured. A path listed under several entries adds its
                // size once per listing.
                directorySizeInBytes += directorySizes.computeIfAbsent(installPath, FileSizeFunction(installPath))
            }
            directorySizeInBytes
        }

        // Prunes every cached key, not just this call's paths, so a directory that is removed and
        // later recreated gets measured again.
        pruneMissingDirectories()
        Logger.info(strings[2] + FileUtil.formatBytes(totalBytes, 1))

        if (totalSize != totalBytes) {
            totalSize = totalBytes
            SignalAwaiter.await(signal)
        }
    }

    val signalFlow: ReadOnlyFlow<Unit>
        get() = signal.registry

    private fun pruneMissingDirectories() {
        // Collects the keys into a list first, so removal does not run while the key view is being
        // iterated.
        val keysToDelete = directorySizes.keys.filter { key -> !File(key).exists() }
        for (key in keysToDelete.toList()) {
            directorySizes.remove(key)
        }
    }

    companion object {
        private val strings = buildStrings()

        // Decodes the class's string table from its encoded blobs.
        private fun buildStrings(): Array<String> {
            val result = Array(5) { "" }
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = 47
            var offset = -1
            var key = 21
            var secondBlob = false
            // Each pass skips one char and takes chunkLength chars. While the blob has more, the
            // char just past the chunk gives the next chunk's length. The first time a blob runs
            // out, the loop switches to the second blob with its own length and key; the second
            // time, it stops.
            while (true) {
                offset++
                result[index++] = decode(key, prepare(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 24
                offset = -1
                key = 14
                secondBlob = true
            }
            return result
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // One-char chunks get an extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles over seven values by position; XOR with key xor mask is its own
                // inverse.
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 49
                    2 -> 89
                    3 -> 114
                    4 -> 3
                    5 -> 122
                    else -> 47
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
