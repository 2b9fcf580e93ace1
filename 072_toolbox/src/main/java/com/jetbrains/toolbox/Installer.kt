/*
 * Uninstalls an application. It shows a progress message on the listener, logs the target, and
 * normalizes the path through CleanupTask.pathGuard. It then calls onDone, deletes the downloaded
 * file, and finally has the shared FileHelper remove the normalized path. onDone runs only after
 * the path has been found and normalized, and always before anything is deleted.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class Installer(private val target: AppContext, private val onDone: () -> Unit , private val task: Listener) {

    fun install() {
        val message = strings[8] + target.data.fullName + " " + target.data.label
        task.setMessage(message, false)
        val s = target.path
        W9.i.b(strings[7] + target + strings[4] + s + strings[1] + target.describe())
        // If the install path is gone, install logs and returns at once, so onDone never runs and
        // nothing is deleted.
        if (!File(s).exists()) {
            W9.i.c(strings[3] + s + strings[6])
            return
        }
        // A normalization failure goes to throwWrapped, with the application's title prefixed to
        // the exception message and the exception itself passed along. Because onDone is called
        // after this step, it does not run on the failure path.
        val normalizePathSeparators = try {
            CleanupTask.pathGuard.normalizePath(s, false)
        } catch (ex: Throwable) {
            throwWrapped(target.data.title + ex.message, ex)
        }
        // onDone runs first, then the download is deleted, then the installed files are removed,
        // so any error from removeFile comes after onDone has already been notified.
        onDone()
        deleteDownload()
        helper.removeFile(target.data, normalizePathSeparators)
    }

    private fun deleteDownload() {
        // Deletion happens only if the resolved file exists, and the Boolean result of delete is
        // not checked.
        val download = target.resolveFile()
        if (download.exists()) {
            download.delete()
        }
    }

    companion object {
        @JvmField
        val helper = FileHelper()

        private val strings: Array<String>

        init {
            // Two runs of length-prefixed chunks, each run decoded with its own key
            val result = arrayOfNulls<String>(9)
            // The loop runs over two data/key pairs. After the first run's data is used up, the
            // state is reset to the second run, and secondRun makes the loop stop once that data
            // is used up too.
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\b'
            var pos = -1
            var key = 82
            var secondRun = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(data.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos < length) {
                    chunk = data[pos]
                    continue
                }
                if (secondRun) {
                    break
                }
                data = ""
                length = "".length
                chunk = '\t'
                pos = -1
                // The second run decodes with a different key, so its slices cannot be read with
                // the first run's key.
                key = 65
                secondRun = true
            }
            strings = result as Array<String>
        }

        private fun toXorChars(toDecode: String): CharArray {
            var decodedEncryptedCharArray = toDecode.toCharArray()
            if (decodedEncryptedCharArray.size < 2) {

                decodedEncryptedCharArray[0] = (decodedEncryptedCharArray[0].code xor 0x38).toChar()
            }
            return decodedEncryptedCharArray
        }

        private fun decodeString(xorcharsum: Int, encryptedChars: CharArray): String {
            var i = 0
            while (i < encryptedChars.size) {
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                encryptedChars[i] = (encryptedChars[i].code xor (xorcharsum xor when (i % 7) {
                    0 -> 0x57
                    1 -> 0x5F
                    2 -> 0x46
                    3 -> 0x60
                    4 -> 0x32
                    5 -> 0x12
                    else -> 0x38
                })).toChar()
                i++
            }

            return String(encryptedChars).intern()
        }
    }
}
