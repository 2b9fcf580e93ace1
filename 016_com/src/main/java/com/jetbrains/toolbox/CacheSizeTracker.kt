/*
 * Keeps a running total of the disk space used by app instances, caching one size per install path
 * and notifying subscribers when the total changes. Each call to updateSizes takes the lock, sums
 * cached or newly measured sizes for the counted instances, drops cache entries for paths that no
 * longer exist, and publishes a Unit through changeStore only if the total differs. Subscribers
 * listen through changes, and formatTotalSize renders the stored total without taking the lock.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W8

class CacheSizeTracker {
    /**
     * Emits one Unit per change of totalSize; changes exposes its subscribable side.
     */
    private val changeStore: CacheStore<Unit> = CacheStore<Unit>()

    // key == file path of Instance
    private val sizes: MutableMap<String, Long> = LinkedHashMap<String, Long>()

    /**
     * Starts at 0, so the first nonzero sum always triggers a publish.
     */
    private var totalSize = 0L
    /**
     * Held for the whole of updateSizes so the cache, the pruning and the total are updated
     * together.
     */
    private var lock =
        ReentrantLock()

    fun formatTotalSize(): String {
        return FileUtils.formatSize(totalSize, 1)
    }

    fun updateSizes(apps: List<ToolboxItemState>) {
        lock.lock()
        try {
            W8.i.b(strings[3])

            // Rebuilt from zero on each call; only paths not yet cached cost a disk walk. Example:
            // instances A (current), B, C give newSize = size(B) + size(C).
            var newSize: Long = 0
            for (e in apps) {
                // Only apps whose isReady() returns false contribute to the total.
                if (!e.isReady()) {
                    val currentInstancePath: String? = e.current.name

                    // sum up every instance except the current one
                    for (i in e.instances) {
                        val instancePath = i.installPath
                        if (currentInstancePath != instancePath) {
                            // A path is measured once and then reused, so growth of a directory
                            // still on disk is not seen until its entry is dropped.
                            newSize += sizes.computeIfAbsent(instancePath, FileSizeFunction<String, Long>(instancePath))
                        }
                    }
                }
            }
            // Runs after summing, so a path measured in this call but already deleted is counted
            // once and then evicted.
            removeMissingFiles()
            W8.i.b(strings[1] + FileUtils.formatSize(newSize, 1))

            // Equal totals publish nothing, so repeated calls with unchanged sizes stay silent.
            if (totalSize != newSize) {
                totalSize = newSize
                changeStore.publishUnit()
            }
        } finally {
            // Released in finally so an exception while measuring a directory does not leave the
            // lock held.
            lock.unlock()
        }
    }

    val changes: EntryIndex<Unit>
        get() = changeStore.subscribable

    /**
     * Removes cached sizes of paths that no longer exist.
     */
    private fun removeMissingFiles() {
        // Removal goes through the iterator, which allows deleting entries of sizes while walking
        // its keys.
        val iter: MutableIterator<String> =
            sizes.keys.iterator()
        while (iter.hasNext()) {
            val path = iter.next()
            if (!File(path).exists()) {
                iter.remove()
            }
        }
    }

    companion object {
        /**
         * Filled once, when the companion object is initialised.
         */
        private val strings: Array<String?> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String?> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 50
            var position = -1
            var key = 66
            var secondBlock = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].toInt()
                    continue
                }
                if (secondBlock) {
                    return result
                }
                data = ""
                length = data.length
                chunkLength = 7
                position = -1
                key = 32
                secondBlock = true
            }
        }

        /**
         * A one-character chunk has its character XORed with 0x20 before decode runs.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by index % 7, so index 8 uses the
         * mask for index 1; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 115
                    2 -> 47
                    3 -> 26
                    4 -> 45
                    5 -> 69
                    else -> 32
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
