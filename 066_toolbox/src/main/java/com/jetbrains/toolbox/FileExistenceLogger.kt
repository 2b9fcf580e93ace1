/*
 * Logs when another entry's state map carries the expected state value, and again when that
 * entry's path exists on disk. invoke only forwards to checkFileExists. That method returns early
 * for the logger's own id, or for any state value other than expectedValue, including a missing
 * one. The keys and message parts come from the companion's strings, decoded when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class FileExistenceLogger(
    private val ownId: String,
    private val expectedValue: String
) : (String, Map<String, String>) -> Unit {

    override fun invoke(id: String, state: Map<String, String>) {
        checkFileExists(id, state)
    }

    fun checkFileExists(id: String, state: Map<String, String>) {
        if (id == ownId) return
        if (state[KEY_STATE] != expectedValue) return

        Logger.b("${STATE_MATCH_MSG}$expectedValue${FOR_ENTRY_MSG}$id")

        val path = state[KEY_PATH]
        // A missing path becomes an empty File, whose exists() is false, so nothing more is
        // logged.
        val file = File(path ?: "")
        if (file.exists()) {
            Logger.c("$PATH_EXISTS_MSG$path$EXISTS_SUFFIX_MSG")
        }
    }

    private companion object {
        // Stored encoded and decoded once when the class is loaded.
        val strings: Array<String> = mutableListOf<String>().also {
            // Pieces of this first segment come first in the list, so the second segment's pieces
            // follow at the next indexes.
            decodeSegment("", 10, 31, it)
            decodeSegment("", 18, 102, it)
        }.toTypedArray()

        val KEY_STATE = strings[3]
        val KEY_PATH = strings[7]

        val PATH_EXISTS_MSG = strings[0]

        val EXISTS_SUFFIX_MSG = strings[5]

        val STATE_MATCH_MSG = strings[1]

        val FOR_ENTRY_MSG = strings[2]

        // Each piece is preceded by a character holding its length; the first length is given.
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, target: MutableList<String>) {
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target.add(decodeChars(key, prepareChars(encoded.substring(index, index + length))))
                index += length
                if (index >= encoded.length) {
                    break
                }
                length = encoded[index].code
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character piece gets this extra XOR before the masked pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 58
                    1 -> 17
                    2 -> 43
                    3 -> 67
                    4 -> 21
                    5 -> 40
                    else -> 24
                }
                // Index 9 takes mask 43, so with key 31 the char is XORed with 52.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
