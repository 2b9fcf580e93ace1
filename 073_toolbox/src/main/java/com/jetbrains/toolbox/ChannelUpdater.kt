/*
 * Runs an update pass whenever channelSettings.items, selfSettings.settingsFlow or
 * applicationManager.reasonFlow emits. Each pass walks the trackers in channelRepository's current
 * state in order and hands the current item of each tracker that is not active, in error or paused
 * to the installer's writeItemFiles. When Environment.mode() returns null, a pass stops after the
 * first tracker. Text passed to VX.j.b comes from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateStateTracker
import org.tinylog.b.VX

class ChannelUpdater(
    private val channelRepository: EventSink,
    private val installer: FileCacheManager,
    channelSettings: Installer,
    selfSettings: Downloader,
    applicationManager: ApplicationManager,
) {

    init {
        // All three sources lead to the same pass, so any one emitting re-checks every tracker.
        channelSettings.items.subscribe { processItems() }
        selfSettings.settingsFlow.subscribe { processItems() }
        applicationManager.reasonFlow.subscribe { processItems() }
    }

    private fun processItems() {
        // The mode is read once, before the loop, so each pass uses a single value.
        val mode = Environment.mode()
        VX.j.b(strings[3])
        for (tracker in channelRepository.state.trackers) {
            processItem(tracker)
            // With a null mode the loop ends after the first tracker, whether or not that tracker
            // was written; an empty tracker list writes nothing.
            if (mode == null) {
                break
            }
        }
    }

    private fun processItem(item: UpdateStateTracker) {
        // Any one true check skips the tracker, so only items that pass all three reach
        // writeItemFiles.
        if (item.isProductActive()) return
        if (item.isInErrorState()) return
        if (item.isPaused()) return
        installer.writeItemFiles(item.currentItem)
    }

    companion object {
        // The table is stored as two encoded blobs, each decoded with its own key.
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(6)
            var count = 0
            var blob = ""
            var blobLength = "".length
            // The first part's length is set here; after each part, the char at offset gives the
            // next part's length.
            var partLength = '\u0012'.code
            var key = 23
            var offset = -1
            var secondBlob = false
            while (true) {
                offset++
                result[count++] = decode(key, unmask(blob.substring(offset, offset + partLength)))
                offset += partLength
                // When the first blob runs out, the loop switches to the second with its own first
                // length and key; when the second runs out, the loop ends.
                if (offset < blobLength) {
                    partLength = blob[offset].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                blobLength = "".length
                partLength = '\u000c'.code
                key = 19
                offset = -1
            }
            result
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only parts one char long get this extra xor before decode.
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        // Decodes one entry of the encoded string table.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 79
                    2 -> 32
                    3 -> 50
                    4 -> 66
                    5 -> 11
                    else -> 112
                }
                // Each char is xored with the key combined with a mask that repeats every seven
                // positions.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
