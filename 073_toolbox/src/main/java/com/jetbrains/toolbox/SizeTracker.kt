/*
 * Keeps a total of the disk space used by installs other than each tracker's current one, and
 * signals observers when that total changes. refreshSizes sums a cached or newly computed size for
 * each such path, prunes cache entries whose paths no longer exist, then stores the total and
 * emits through signalHub only if the total differs. Sizes are cached per path and are not
 * recomputed while the entry remains.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateStateTracker
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.b.h
import org.jetbrains.annotations.NotNull
import org.tinylog.b.VX

class SizeTracker {
    private val signalHub: ApiClient<Unit> = ApiClient()
    /**
     * Directory sizes keyed by install path. computeIfAbsent fills this map, and
     * removeMissingFiles prunes it.
     */
    private val sizes: ConcurrentHashMap<String, Long> = ConcurrentHashMap<String, Long>()
    /**
     * Last published total. Each refresh compares its new total against it to decide whether to
     * signal.
     */
    private var totalSize: Long = 0
    fun getFormattedSize(): String {
        return FileUtils.formatBytes(totalSize, 1)
    }

    suspend fun refreshSizes(@NotNull trackers: List<UpdateStateTracker>) {
        val productName: String? = Environment.getName()
        VX.j.b(strings[2])
        var newTotalSize = 0L
        for (tracker in trackers) {
            // Active trackers are skipped unless Environment.getName() returns null. When it is
            // null, the loops stop after the first item and the first tracker, so at most one path
            // is counted.
            if (!tracker.isProductActive() || productName == null) {
                val installPath: String =
                    tracker.getCurrentItem().getInstallPath()
                for (item in tracker.getItems()) {
                    val path: String = item.getInstallPath()
                    // The current install is excluded. For example, with items /a, /b and /c and
                    // /b current, only the sizes of /a and /c are added.
                    if (installPath != path) {
                        val size: Long = sizes.computeIfAbsent(
                            path, FileSizeFunction<String, Long>(path)
                        )
                        newTotalSize += size
                    }
                    if (productName == null) {
                        break
                    }
                }
            }
            if (productName == null) {
                break
            }
        }
        // Pruning runs after summing. A path deleted from disk still adds its cached size to this
        // pass's total.
        removeMissingFiles()
        VX.j.b(strings[1] + FileUtils.formatBytes(newTotalSize, 1))
        // Equal totals change nothing and emit nothing, so subscribers see only changes.
        if (totalSize != newTotalSize) {
            totalSize = newTotalSize
            awaitHub<Unit>(signalHub)
        }
    }

    @get:NotNull
    val signal: ReadOnlyFlow<Unit>
        get() = signalHub.asReadOnly()

    private fun removeMissingFiles() {
        val productName: String? = Environment.getName()
        val toRemove: MutableList<String> = ArrayList<String>()
        // Paths are collected first and removed in a second loop, so the key set is not changed
        // while it is being iterated.
        for (path in sizes.keys) {
            if (!File(path).exists()) {
                toRemove.add(path)
                if (productName == null) {
                    break
                }
            }
        }

        for (path in toRemove.h()) {
            sizes.remove(path)
            if (productName == null) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings(
            5, arrayOf("", ""), charArrayOf('\u0018', '2'), intArrayOf(107, 76)
        )

        // Each part is a run of chunks; every chunk after the first is preceded by its length.
        private fun decodeStrings(size: Int, parts: Array<String>, firstLengths: CharArray, keys: IntArray): Array<String> {
            val result = arrayOfNulls<String>(size)
            var index = 0
            for (p in parts.indices) {
                val encoded = parts[p]
                var chunkLength = firstLengths[p].code
                var position = 0
                while (true) {
                    result[index++] = xorDecode(keys[p], toXorChars(encoded.substring(position, position + chunkLength)))
                    position += chunkLength
                    if (position >= encoded.length) {
                        break
                    }
                    chunkLength = encoded[position].code
                    position++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()

            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }

            return chars
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var k = 0

            while (k < length) {
                cs[k] = when (k % 7) {
                    0 -> '\u0001'.code xor i xor cs[k].code
                    1 -> 'Z'.code xor i xor cs[k].code
                    2 -> '@'.code xor i xor cs[k].code
                    3 -> 'R'.code xor i xor cs[k].code
                    4 -> 'Y'.code xor i xor cs[k].code
                    5 -> '%'.code xor i xor cs[k].code
                    else -> 'b'.code xor i xor cs[k].code
                }.toChar()

                k++
            }

            return String(cs).intern()
        }
    }
}
