/*
 * Decides whether an installed application's location counts as writable on the current platform,
 * and deletes an artifact's file once it is known to exist. The text of the failure message comes
 * from a string table that the companion object builds once, when the class is first loaded.
 */
package com.jetbrains.toolbox

import java.io.File

class FileHelper {

    /**
     * An application that is not installed counts as writable. On Windows the answer depends only
     * on nonEmptyValue being non-null, and on Mac it is always true. Linux is the only platform
     * where the file system is actually checked. Any other platform gets false.
     */
    fun isWritable(context: AppContext): Boolean {
        if (context.isNotInstalled) {
            return true
        }
        val writable: Boolean
        if (CurrentPlatform.isWindows && context.nonEmptyValue != null) {
            writable = true
        } else if (CurrentPlatform.isMac) {
            writable = true
        } else if (CurrentPlatform.isLinux) {
            val file = File(context.path)
            // Both the target path and its parent directory must pass File.canWrite.
            writable = file.canWrite() && file.parentFile.canWrite()
        } else {
            writable = false
        }
        return writable
    }

    fun removeFile(artifact: Artifact?, path: String?) {
        // A missing file is reported through throwWrapped, with the artifact's name placed between
        // two table strings. The !! on artifact is evaluated only on that path. An existing file
        // goes to FileUtils.deleteFile.
        val file = File(path)
        if (!file.exists()) {
            throwWrapped(strings[0] + artifact!!.name + strings[1])
        }
        FileUtils.deleteFile(file)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Length-prefixed chunks, all decoded with the same key
            val result = arrayOfNulls<String>(3)
            // pos starts at -1 so that the first pos++ lands on index 0. After that, each pos++
            // steps over the length character, and chunk holds the length of the next slice.
            var count = 0
            val data = ""
            val length = "".length
            var chunk = ' '
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(34, toXorChars(data.substring(pos, pos + chunk.code)))
                pos += chunk.code
                if (pos >= length) {
                    break
                }
                chunk = data[pos]
            }
            strings = result as Array<String>
        }

        private fun toXorChars(toDecode: String): CharArray {
            var decodedEncryptedCharArray = toDecode.toCharArray()
            if (decodedEncryptedCharArray.size < 2) {

                // A one-character slice gets an extra fixed XOR before the per-position decoding
                // runs.
                decodedEncryptedCharArray[0] = (decodedEncryptedCharArray[0].code xor 0x3E).toChar()
            }
            return decodedEncryptedCharArray
        }

        private fun decodeString(xorcharsum: Int, encryptedChars: CharArray): String {
            var i = 0
            while (i < encryptedChars.size) {
                // Each character is XORed with the key combined with one of seven masks, chosen by
                // its index modulo 7, so the masks repeat every seven characters.
                encryptedChars[i] = (encryptedChars[i].code xor (xorcharsum xor when (i % 7) {
                    0 -> 0x2A
                    1 -> 0x51
                    2 -> 0x4A
                    3 -> 0x11
                    4 -> 0x6F
                    5 -> 0x25
                    else -> 0x3E
                })).toChar()
                i++
            }

            // Interning makes equal decoded strings share a single instance.
            return String(encryptedChars).intern()
        }
    }
}
