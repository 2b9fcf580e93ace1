/*
 * Keeps a running total of disk usage across project entries, caches each measured path's size,
 * and notifies listeners when the total changes. updateSizes runs under a lock. It adds up cached
 * or newly measured sizes for non-current items, drops cache entries whose files are gone, and
 * publishes through the listener registry only when the sum differs from the stored total.
 * formattedSize and observeChanges expose that stored total and its change stream.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class FileSizeTracker {
    private val changeSubject = ListenerRegistry<Unit>()
    /**
     * Insertion-ordered cache from path to measured size; an entry stays across calls until its
     * file no longer exists.
     */
    private val fileSizes: MutableMap<String, Long> = LinkedHashMap()
    private var totalSize: Long = 0
    private var lock = ReentrantLock()

    fun updateSizes(projects: List<ProjectEntry>) {
        val flags = ProductDescriptor.controlFlags()
        lock.withLock {
            W7.i.b(strings[1])

            var updatedTotalSize: Long = 0

            for (project in projects) {
                // External projects are skipped whenever controlFlags returns a non-null value.
                if (project.isExternal() && flags != null) continue

                val currentPath = project.current.path

                for (projectPath in project.items) {
                    val itemPath = projectPath.path
					if (currentPath != itemPath) {
						// A path is measured only the first time it is seen; later calls reuse the
						// cached number even if the file has grown since.
						updatedTotalSize += fileSizes.computeIfAbsent(itemPath, FileSizeFunction(itemPath))
					}

                    if (flags == null) break
                }

                if (flags == null) break
            }

            // Pruning comes after summing, so a path deleted since its last measurement still
            // counts in this pass and drops out afterward.
            removeMissingFiles()

            W7.i.b(strings[2] + formatBytes(updatedTotalSize, 1))
            // Listeners fire only on a real change: a total that stays at, say, 4096 bytes
            // triggers nothing.
            if (totalSize != updatedTotalSize) {
                totalSize = updatedTotalSize
                apply(changeSubject)
            }
        }
    }

    val formattedSize: String
        get() = formatBytes(totalSize, 1)

    fun observeChanges(): EventStream<Unit> {
        return changeSubject.getFlow()
    }

    private fun removeMissingFiles() {
        val flags = ProductDescriptor.controlFlags()
        val filePaths = fileSizes.keys.iterator()

        while (filePaths.hasNext()) {
            val filePath = filePaths.next()
            if (!File(filePath).exists()) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // key set is being walked.
                filePaths.remove()
            }

            if (flags == null) break
        }
    }

	companion object {
		private val strings = decodeAll()

		// Unpacks the obfuscated string table: two packed blocks, each decoded with its own key.
		private fun decodeAll(): Array<String?> {
			val result = arrayOfNulls<String>(4)
			var index = 0
			var packed = ""
			var length = packed.length
			var chunkLength = 7
			var offset = -1
			var key = 37
			var secondBlock = false
			while (true) {
				offset++
				result[index++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset < length) {
					chunkLength = packed[offset].code
					continue
				}
				if (secondBlock) return result
				packed = ""
				length = packed.length
				chunkLength = 30
				offset = -1
				key = 102
				secondBlock = true
			}
		}

		private fun toChars(value: String): CharArray {
			val chars = value.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x26).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 29
					1 -> 48
					2 -> 96
					3 -> 25
					4 -> 90
					5 -> 3
					else -> 38
				}
				// Masks repeat every seven positions, so index 8 uses the same mask as index 1.
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
