/*
 * Sums the disk size of installed items other than each entry's current one. Per-path sizes are
 * cached in a ConcurrentHashMap filled through FileSizeFunction. computeSizes walks the entries
 * and prunes cached paths whose folders are gone. Only when the sum changes does it store the new
 * total and emit on sizeSignal, so listeners can then read formattedTotalSize.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.InstalledTool
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

internal class CacheSizeTracker {
    private val sizesByPath = ConcurrentHashMap<String, Long>()

    private var totalSize = 0L

    fun formattedTotalSize(): String =  FileUtils2.formatSize(totalSize, 1)

    suspend fun computeSizes(entries: List<FeedState>) {
        val slowScan = EncodableBase.getStringCache()
        Logger.info(messages[0])

        var totalCustomSize = 0L

        for (ts in entries) {
            // With a null string cache, entries on a locked channel are skipped and all other
            // items are visited; with a non-null cache both loops stop after their first pass.
            if (ts.isChannelLocked() && slowScan == null) {
                continue
            }
            val livePath = ts.getCurrentItem().getInstallPath()
            for (obj in ts.getItems()) {
                // Each item must be an InstalledTool, or the cast throws ClassCastException.
                val inst = (obj as InstalledTool)
                val cachePath = inst.getInstallPath()
                // Only items other than the one currently in use count towards the total
                if (livePath != cachePath) {
                    // computeIfAbsent measures a path only the first time it is seen. Later scans
                    // reuse the cached size until removeMissingPaths drops the path after its
                    // folder disappears.
                    val cachedSize = sizesByPath.computeIfAbsent(cachePath, FileSizeFunction(cachePath))

                    totalCustomSize += cachedSize
                }
                if (slowScan == null) continue
                break
            }
            if (slowScan == null) continue
            break
        }

        removeMissingPaths()

        Logger.info("${messages[3]}${FileUtils2.formatSize(totalCustomSize, 1)}")
        // Emitting only on change keeps repeated scans with an equal total from notifying
        // listeners.
        if (this.totalSize != totalCustomSize) {
            totalSize = totalCustomSize
            sizeSignal.emitUnit()
        }
    }

    private val sizeSignal = HandlerRegistry<Unit>()

    fun getSizeSignal(): Subscribable<Unit> {

        //Mark - return the emitter
        return sizeSignal.getEmitter()
    }

    private fun removeMissingPaths() {
        val keysToRemove = mutableListOf<String>()

        // A non-null string cache switches to batch mode, which removes at most one missing path
        // per call.
        val batchMode = EncodableBase.getStringCache() != null
        val pathIter = sizesByPath.keys.iterator()

        while (pathIter.hasNext()) {

            //Mark - check if the folder still exists
            val pathStr = pathIter.next()
            if (File(pathStr).exists()) continue

            //Mark - add missing paths to remove list
            keysToRemove.add(pathStr)
            if (batchMode) break
        }
        for (pathStr in keysToRemove) {
            sizesByPath.remove(pathStr)
            if (batchMode) break
        }
    }

    private companion object {
        private val messages = arrayOf(
            "\u001d9>B~!@\"\u0016<\u00112 \u000f\u001bJ,s\u007f^",
            "",
            "",
            "",
        )
    }

}
