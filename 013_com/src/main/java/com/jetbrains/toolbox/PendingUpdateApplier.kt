/*
 * Applies a tool's pending update. It starts progress reporting on the DownloadTask and reads the
 * channel description at the tool's path. It then runs the completion callback, deletes the tool's
 * resolved file and passes the description to WritableChecker.removeFileFrom with a shared writer.
 * If the path does not exist, only an error is logged and none of those later steps run.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

class PendingUpdateApplier(
    private val target: InstalledTool,
    private val onDone: () -> Unit,
    private val reporter: DownloadTask
) {
    fun apply() {
        // Progress starts fresh because resume is false, and its label names the channel and the
        // pending build.
        reporter.startFrom(
            STRINGS[7] + target.info.channel + " " + target.info.pendingUpdateBuild,
            resume = false
        )
        val path = target.path
        ZVk.Zd(STRINGS[3] + target + STRINGS[0] + path + STRINGS[1] + target.describe())

        if (!File(path).exists()) {
            ZVk.Zb(STRINGS[8] + path + STRINGS[5])
        } else {
            // A read failure goes to WrappedThrowable.wrapThrowable with a message that begins
            // with the update channel.
            val desc = try {
                ChannelAdapterEncryptor.read(path, false)
            } catch (t: Throwable) {
                WrappedThrowable.wrapThrowable(target.info.updateChannel + t.message, t)
            }

            // onDone runs before the file is deleted and before the description reaches the
            // writer.
            onDone()
            deleteFile()
            WritableChecker.removeFileFrom(writer, target.info, desc)
        }
    }

    private fun deleteFile() {
        // Deletes only when the file is present, and the result of delete is not checked.
        val file = target.resolveFile()
        if (file.exists()) file.delete()
    }

    companion object {
        /**
         * Lives in the companion, so every applier shares this one writer.
         */
        val writer = WritableChecker()

        // Decoded once from the encoded blobs; every chunk after the first is preceded by its length
        private val STRINGS: Array<String> = run {
            val result = ArrayList<String>(9)
            readChunks(result, "", 6, 84)
            readChunks(result, "", 9, 21)
            result.toTypedArray()
        }

        /**
         * Cuts blob into chunks: the first is firstLength characters long, and each later chunk is
         * preceded by a character whose code gives its length.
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
         * A one-character chunk gets an extra xor with 0x79 before the general decode.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions and is combined with key before each
                // character is xored.
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 104
                    2 -> 4
                    3 -> 112
                    4 -> 26
                    5 -> 120
                    else -> 121
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
