/*
 * Keeps a running total of the disk space used by candidate installs other than the current one,
 * and tells subscribers when that total changes. updateTotalSize holds a lock while it walks the
 * given update states and adds up cached sizes for each path. It then drops cache entries for
 * paths that no longer exist on disk, and it fires the listener queue only when the total moves.
 * formattedSize and changes give callers the total and the stream of change events.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class DiskUsageTracker {
    private val listeners: Queue<Unit> = Queue()
    private var totalSize = 0L
    /**
     * Cache of measured sizes, keyed by install path. Each path is measured once and its size is
     * reused until removeMissingFiles drops the entry because the path has disappeared.
     */
    private val fileSizes: MutableMap<String, Long> = LinkedHashMap<String, Long>()
    private val lock: ReentrantLock = ReentrantLock()

    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Two unpack passes fill the four slots. The second pass starts at the index the first
            // one returned, and the unchecked cast holds only if the two passes together fill
            // every slot.
            val result = arrayOfNulls<String>(4)
            val count = unpack("", 30, 85, result, 0)
            unpack("", 7, 69, result, count)
            return result as Array<String>
        }

        // Chunks are stored back to back; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                into[count++] = decode(seed, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        // Reverses the XOR masking of a stored string constant
        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x39).toChar()
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 60
                    1 -> 50
                    2 -> 76
                    3 -> 63
                    4 -> 89
                    5 -> 33
                    else -> 57
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    val formattedSize: String
        get() = formatBytes(this.totalSize, 1)

    val changes: ReadOnlyQueue<Unit>
        get() = this.listeners.getFlow()

    fun updateTotalSize(previewInstalls: List<UpdateState>) {
        this.lock.lock()
        try {
            W7.i.b(strings[3])
            // This local sum shadows the field, so the field changes only once the whole sum is
            // known.
            var totalSize = 0L
            for (updateState in previewInstalls) {
                if (!updateState.disabled) {
                    val currentInstallPath = updateState.current.installPath
                    val otherInstall = updateState.candidates.iterator()
                    while (otherInstall.hasNext()) {
                        val otherInstallPath = otherInstall.next().installPath
                        // Example: current path A with candidates A, B and C adds size(B) +
                        // size(C). A is skipped, and a path listed by two states is counted twice.
                        if (currentInstallPath != otherInstallPath) {
                            val size: Long = this.fileSizes.computeIfAbsent(otherInstallPath, FileSizeMapper(otherInstallPath))

                            totalSize += size
                        }
                    }
                }

            }
            // This runs after the sum, so a cached size for a path that has since disappeared
            // still counts in this call and is dropped afterwards.
            removeMissingFiles()
            W7.i.b(strings[0] + formatBytes(totalSize, 1))
            // Listeners fire only on a real change, so an unchanged total produces no event.
            if (this.totalSize != totalSize) {
                this.totalSize = totalSize

                trigger(this.listeners)
            }
        } finally {
            this.lock.unlock()
        }
    }

    private fun removeMissingFiles() {
        val iterator = this.fileSizes.keys.iterator()
        while (iterator.hasNext()) {
            if (!File(iterator.next()).exists()) {
                iterator.remove()
            }
        }
    }
}
