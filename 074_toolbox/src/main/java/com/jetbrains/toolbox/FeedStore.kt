/*
 * Tracks the disk space used by installed versions other than the current one and notifies
 * subscribers when that total changes. updateSizes sums per-path sizes cached in fileSizes and
 * prunes entries for paths that no longer exist. It then stores the total in lastTotal and
 * dispatches through scope only if the total differs from the previous value. formattedSize and
 * observeUpdates expose that total and those notifications.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class FeedStore {
    private val scope = ScopeHelper<Unit>()
    /**
     * Formats the last total computed by updateSizes; it stays zero until a call finds a non-zero
     * total.
     */
    val formattedSize: String
        get() = FileUtils.formatSize(lastTotal, 1)

    suspend fun updateSizes(entries: List<LocalEntry>) {
        val mask = BuildFlags.mask
        Logger.info(strings[1])
        var total = 0L
        for (item in entries) {
            // External entries are skipped while the mask is non-zero.
            if (!item.isExternal() || mask == 0) {
                val path = item.currentItem().installPath()
                for (ref in item.allItems()) {
                    val p = ref.installPath()
                    // The current version's own path is not counted, so only the other installed
                    // versions add to the total.
                    if (path != p) {
                        // A path is measured once and then served from the cache. For example, two
                        // versions of 300 and 200 bytes add 500, and a later call reuses both
                        // cached values.
                        total += fileSizes.computeIfAbsent(p, FileSizeLookup(p))
                    }
                    if (mask == 0) break
                }
            }
            if (mask == 0) break
        }
        // Pruning happens after summing, so it clears stale keys for the next call without
        // changing this total.
        removeMissingFiles()
        Logger.info(strings[2] + FileUtils.formatSize(total, 1))
        // Subscribers are notified only when the total actually changes.
        if (lastTotal != total) {
            lastTotal = total
            dispatchUnit(scope)
        }
    }

    private fun removeMissingFiles() {
        val mask = BuildFlags.mask
        val missing = mutableListOf<String>()
        // Paths whose files are gone are collected first and removed afterwards, instead of being
        // removed during the key scan.
        for (path in fileSizes.keys) {
            if (!File(path).exists()) {
                missing.add(path)
                if (mask == 0) break
            }
        }
        val it = missing.iterator()
        while (it.hasNext()) {
            val path = it.next()
            fileSizes.remove(path)
            if (mask == 0) break
        }
    }

    fun observeUpdates(): Subscribable<Unit> = scope.getSubscriptions()

    /**
     * Keys are install paths and values are their sizes as returned by FileSizeLookup.
     */
    private val fileSizes = ConcurrentHashMap<String, Long>()
    private var lastTotal = 0L

    companion object {
        // Decodes the obfuscated string table from two packed chunks.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 50
            var pos = -1
            var key = 75
            var lastPart = false
            while (true) {
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 24
                pos = -1
                key = 122
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 115
                    1 -> 90
                    2 -> 31
                    3 -> 67
                    4 -> 115
                    5 -> 121
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
