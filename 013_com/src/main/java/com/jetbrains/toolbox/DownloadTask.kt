/*
 * Wraps the mutable state of one download and exposes read-only views of it, such as fileName
 * (from state.id) and url (from state.path). Each mutating method writes into that state and then
 * calls notifier.refresh, so observers re-read it after every change. start marks the task enabled
 * and passes pendingStart to runAction, while notifyChanged calls notifier.complete with the state
 * before passing pendingStop to runAction. Log messages and the path that start sets come from a
 * string table built when the class loads.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

class DownloadTask(private val state: DownloadTask2, private val notifier: Environment) {
    /**
     * Feeds startObservable and is handed to runAction by start, while pendingStop feeds
     * stopObservable and is handed to runAction by notifyChanged.
     */
    private val pendingStart = EventBus<Unit>()
    private val pendingStop = EventBus<Unit>()

    val fileName get() = state.id
    val url get() = state.path

    val isPaused: Boolean
        get() = state.isPaused
    /**
     * Reads cancelFlag, which start sets to true.
     */
    val isEnabled: Boolean
        get() = state.cancelFlag.get()

    fun start() {
        state.path = strings[2]
        state.cancelFlag.set(true)
        runAction(pendingStart)
    }

    /**
     * Zeroes both byte counters and hides the task, but keeps the path and the pause flag.
     */
    fun reset() {
        state.status = DownloadStatus.HIDDEN
        state.downloadedBytes.set(0)
        state.totalBytes = 0
        notifier.refresh()
    }

    /**
     * The string parameter shadows the property, so the property is reached through this.state;
     * the string is logged and stored as the path.
     */
    fun begin(status: DownloadStatus, totalBytes: Long, state: String, isSuspended: Boolean = true) {
        ZVk.Zd.Zd("${strings[5]}$state")
        this.state.status = status
        this.state.downloadedBytes.set(0)
        this.state.totalBytes = totalBytes
        this.state.path = state
        this.state.isPaused = isSuspended
        notifier.refresh()
    }

    /**
     * Changes only the path and the pause flag, so the byte counters keep their values.
     */
    fun startFrom(state: String, isSuspended: Boolean = true) {
        ZVk.Zd.Zd("${strings[6]}$state")
        this.state.path = state
        this.state.isPaused = isSuspended
        notifier.refresh()
    }

    /**
     * Widens the Int and delegates to setDownloaded, which replaces totalBytes instead of adding
     * to it.
     */
    fun addProgress(bytesDownloaded: Int) {
        setDownloaded(bytesDownloaded.toLong())
    }

    fun setDownloaded(bytesDownloaded: Long) {
        // A zero or negative value is ignored and triggers no refresh.
        if (bytesDownloaded > 0) {
            state.totalBytes = bytesDownloaded
            notifier.refresh()
        }
    }

    fun addDownloaded(bytesDownloaded: Long) {
        if (bytesDownloaded > 0) {
            // Clamps the counter at totalBytes: with a total of 100 and 90 downloaded, adding 25
            // gives 115, so the counter is set to 100.
            if (state.downloadedBytes.addAndGet(bytesDownloaded) > state.totalBytes) state.downloadedBytes.set(state.totalBytes)
            notifier.refresh()
        }
    }

    fun setName(state: String) {
        // Writes state.url, not the path.
        this.state.url = state
        notifier.refresh()
    }

    val startObservable: ObservableSource<Unit>
        get() = pendingStart.flow
    val stopObservable: ObservableSource<Unit>
        get() = pendingStop.flow

    fun notifyChanged() {
        notifier.complete(state)
        runAction(pendingStop)
    }

    private companion object {
        /**
         * Holds seven masks, which matches the j % 7 indexing in decode.
         */
        private val MASKS = intArrayOf(125, 1, 75, 22, 79, 37, 30)

        // String table decoded from the encoded blocks when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = decodeStrings() as Array<String>

        private fun decodeStrings(): Array<String?> {
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(4, 7)
            val keys = intArrayOf(103, 54)
            // Has nine slots shared by both blocks, because count keeps running across blocks.
            val result = arrayOfNulls<String>(9)
            var count = 0
            for (b in blocks.indices) {
                val block = blocks[b]
                var length = firstLengths[b]
                var pos = 0
                while (true) {
                    result[count++] = decode(keys[b], block.substring(pos, pos + length).toCharArray())
                    pos += length
                    if (pos >= block.length) break
                    // each following entry is prefixed by its length
                    length = block[pos].code
                    pos++
                }
            }
            return result
        }

        private fun decode(key: Int, chars: CharArray): String {
            // A one-character entry is XORed with 0x1e once more before the main pass.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1e).toChar()
            for (j in chars.indices) {
                // Each character is XORed with the block key combined with a mask chosen by its
                // position.
                chars[j] = (chars[j].code xor (key xor MASKS[j % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
