/*
 * Keeps each channel's state as text in a file inside the channel's canonical directory, reading
 * it through FileDocumentStore and writing it through MessageCodec. A save is skipped for detected
 * channels and when the new text equals what is already on disk. A successful write publishes the
 * channel on an event bus whose flow statesObservable exposes. Log texts come from a string table
 * that the companion builds once.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import org.tinylog.Za.ZVk

class FileStateStore : AbstractStateStore() {
    /**
     * Any failure, including a missing or unreadable file, is logged and becomes a null result
     * instead of propagating.
     */
    override fun loadState(channel: ChannelDescriptor): Zga? {
        var data: Zga? = null
        try {
            val file: File = fileFor(channel)
            data = FileDocumentStore.readDocument(file)
        } catch (e: Throwable) {
            ZVk.Zb(STRINGS[4] + STRINGS[1] + e.message)
        }
        return data
    }

    override fun saveState(channel: ChannelDescriptor, state: Zga) {
        // Detected channels are never written; only a log entry is made.
        val detected = channel.isDetected
        if (detected) {
            ZVk.Zc(STRINGS[2])
        } else {
            val file: File = fileFor(channel)
            val s = if (file.exists()) file.readText() else STRINGS[12]
            val j: String = MessageCodec.toText(state)
            // Comparing the serialized text means an unchanged state neither rewrites the file nor
            // fires a change event.
            if (s != j) {
                try {
                    file.writeText(j)
                    ZVk.Zd(STRINGS[8] + file.canonicalPath)
                    ZVk.Zd(STRINGS[5] + s + STRINGS[3] + j + STRINGS[7])
                    // The channel is dispatched only after the write succeeds; a failed write is
                    // logged and sends no event.
                    states.dispatch(channel)
                } catch (e: Throwable) {
                    ZVk.Zc(e, STRINGS[0])
                }
            }
        }
    }

    private fun fileFor(channel: ChannelDescriptor): File {
        return File(channel.canonicalPath, STRINGS[9])
    }

    private val states = EventBus<ChannelDescriptor>()
    val statesObservable
        get() = states.flow

    companion object {
        // Decoded once from the encoded blobs; every chunk after the first is preceded by its length
        private val STRINGS: Array<String> = run {
            val result = ArrayList<String>(13)
            readChunks(result, "", 27, 100)
            readChunks(result, "", 8, 83)
            result.toTypedArray()
        }

        /**
         * Splits blob into consecutive chunks: the first has firstLength characters, and each
         * later chunk is preceded by one character whose code gives its length. Each chunk is
         * decoded with key and appended to into.
         */
        private fun readChunks(into: MutableList<String>, blob: String, firstLength: Int, key: Int) {
            var length = firstLength
            var index = 0
            while (true) {
                into.add(decode(key, prepareChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) break
                length = blob[index].code
                index++
            }
        }

        /**
         * A one-character chunk gets an extra xor with 0xe before the general decode.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, and each character is xored with key xor
                // mask.
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 77
                    2 -> 92
                    3 -> 7
                    4 -> 101
                    5 -> 27
                    else -> 14
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
