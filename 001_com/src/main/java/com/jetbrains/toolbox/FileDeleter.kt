/*
 * Runs an external program, the file named by the third decoded constant, with an argument built
 * by pM.b from the first constant and the target's absolute path. It reports whether that run
 * completed without throwing. The companion decodes three constants once, on first use of the
 * class, through decodeInto, prepare and decode.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.pM

class FileDeleter private constructor() {

    fun delete(file: File): Boolean {
        try {
            ProcessRunner.runWithTimeout(File(strings[2]), pM.b(strings[0], file.absolutePath))
            return true
        } catch (t: Throwable) {
            // Any Throwable from building the argument or from runWithTimeout, errors included,
            // maps to false, so callers cannot tell failure kinds apart.
            return false
        }
    }

    private companion object {
        private val strings: Array<String>

        init {
            val result = Array(3) { "" }
            decodeInto(result, 0, "", 3, 122)
            strings = result
        }

        // Each chunk of the encoded literal is preceded by a char holding its length
        private fun decodeInto(target: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
            var index = startIndex
            var chunkLength = firstChunkLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return index
                }
                chunkLength = encoded[offset].code
            }
        }

        /**
         * A chunk of one char gets an extra xor with 0x17 before decode; longer chunks go to
         * decode unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 42
                    2 -> 57
                    3 -> 23
                    4 -> 47
                    5 -> 46
                    else -> 23
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
