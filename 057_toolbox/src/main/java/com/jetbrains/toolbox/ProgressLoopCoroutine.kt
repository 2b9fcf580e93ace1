/*
 * Drives updates for a queued set of items. It loads the queue from cacheCore and opens a progress
 * lifetime through the installer. For each item it builds a selection, obtains a per-item progress
 * scope, ties that scope to the lifetime and launches installUpdate without waiting for it.
 * Messages come from a string table built once when the file loads.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

// Encoded string table, decoded once when this file is loaded
private val progressLoopStrings: Array<String> = decodeStrings()

/**
 * Fills an 11-slot table chunk by chunk: each chunk is decoded with the current key, and the
 * character after it gives the next chunk's length.
 */
private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(11)
    var index = 0
    var encoded = ""
    var length = "".length
    var chunkLength = '\''.code
    var offset = -1
    var key = 50
    var secondPart = false
    while (true) {
        offset++
        table[index++] = decodeChunk(key, maskShortChunk(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = encoded[offset].code
            continue
        }
        if (secondPart) break
        // The table is stored in two encoded parts with different keys
        secondPart = true
        encoded = ""
        length = "".length
        chunkLength = '\u0014'.code
        offset = -1
        key = 115
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Only a one-character chunk gets an extra XOR with 0x3b; longer chunks pass through unchanged.
 */
private fun maskShortChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3b).toChar()
    }
    return chars
}

/**
 * The salt cycles every 7 positions, so index 8 uses salt 115 (8 % 7 = 1).
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 114
            1 -> 115
            2 -> 102
            3 -> 127
            4 -> 80
            5 -> 89
            else -> 59
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}

/**
 * Runs the update loop for a single item or series of items
 */
suspend fun UpdateManager.progressLoop(scope: ProgressReporter) {
    val localUpdateQueue = cacheCore.loadModel()
    // With no model, the loop posts a message and stops before starting the reporter.
    if (localUpdateQueue == null) {
        eventBus.post(i18n.tr(progressLoopStrings[7]))
        return
    }
    scope.start()
    val lifetime = installer.reportProgress(scope)
    // A null lifetime means no progress can be tracked, so the loop logs, notifies and ends.
    if (lifetime == null) {
        Logger.c(progressLoopStrings[4])
        eventBus.post(i18n.tr(progressLoopStrings[5]))
        return
    }

    for (itin in localUpdateQueue.items()) {
        // This is checked before each item, so termination stops only the queuing of later items.
        if (lifetime.isTerminated()) return
        // Items without a selection are skipped and get no progress scope.
        val result = itin.buildSelection(downloader) ?: continue
        val itemProgress = installer.queueAndWaitActionScope(
            itin.currentItem,
            i18n.tr(progressLoopStrings[2]),
            ProgressMode.INDETERMINATE
        )
        if (itemProgress == null) {
            Logger.info(progressLoopStrings[10] + itin.currentItem + progressLoopStrings[6])
            continue
        }
        // Terminating the loop lifetime also terminates this item's progress.
        lifetime.terminationSignal().subscribe { itemProgress.terminate() }
        // launch runs on the UpdateManager's coroutine scope, so the loop moves on without
        // awaiting installUpdate.
        launch {
            installUpdate(itin, result, itemProgress)
        }
    }
}
