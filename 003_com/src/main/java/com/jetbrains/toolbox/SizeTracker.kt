package com.jetbrains.toolbox

import org.tinylog.a.W7

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Keeps track of the disk space occupied by installed versions other than the current ones
 */
class SizeTracker {

    private val observable = ChangeNotifier<Unit>()

    // Locking
    private val lock = ReentrantLock()

    // <directory,length>
    private val sizesByPath: MutableMap<String, Long> = LinkedHashMap()

    private var totalSize: Long = 0

    /**
     * The display size of all tracked directories
     */
    val sizeText: String
        get() = formatSize(totalSize, 1)

    /**
     * Updates statistics with the given collection of descriptors
     *
     * @param list Collection of descriptors to use for update
     */
    fun updateSizes(list: List<ItemDescriptor>) {
        lock.withLock {
            W7.i.b(strings[2])
            var size: Long = 0

            // Calculate current installations size
            for (descriptor in list) {
                if (!descriptor.isSelf) {
                    val installLocation = descriptor.current.installPath

                    // Iterate over candidates, tracking only those that aren't the current version
                    for (candidate in descriptor.candidates) {
                        val candidatePath = candidate.installPath

                        if (installLocation != candidatePath) {
                            // Calculate or retrieve previously calculated size
                            val sizeForCandidate = sizesByPath.computeIfAbsent(candidatePath, FileSizeFunction(candidatePath))

                            // Update totals
                            size += sizeForCandidate
                        }
                    }
                }
            }

            // Drop entries whose files no longer exist
            removeMissingFiles()

            W7.i.b(strings[3] + formatSize(size, 1))
            // Update total size of all candidate installations and notify change
            if (totalSize != size) {
                totalSize = size
                observable.notifyChanged()
            }
        }
    }

    /**
     * Notifies when the total size of all tracked directories changes
     *
     * @return Change view for the total size of all tracked application versions
     */
    fun observe(): ChangeView<Unit> {
        return observable.view
    }

    /**
     * Remove all entries of [sizesByPath] whose files no longer exist.
     */
    private fun removeMissingFiles() {
        val iter = sizesByPath.keys.iterator()

        while (iter.hasNext()) {
            val key = iter.next()

            if (!File(key).exists()) {
                iter.remove()
            }
        }
    }

    companion object {
        private val strings: Array<String> = arrayOfNulls<String>(4).let { table ->
            unpack(table, unpack(table, 0, "", 50, 61), "", 31, 35)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Fills [table] from [packed], where every entry after the first is preceded by its length;
         * returns the next free index.
         */
        private fun unpack(table: Array<String?>, from: Int, packed: String, firstSize: Int, key: Int): Int {
            var index = from
            var size = firstSize
            var start = 0
            while (true) {
                table[index++] = decode(key, mask(packed.substring(start, start + size)))
                start += size
                if (start >= packed.length) return index
                size = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 6
                    1 -> 61
                    2 -> 78
                    3 -> 30
                    4 -> 48
                    5 -> 43
                    else -> 34
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
