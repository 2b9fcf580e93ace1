/*
 * Reads and writes a channel's History as JSON text, using JsonFormats.json() and the History
 * serializer. openChannelStorage pairs a path with the History parsed from it. saveHistory
 * rewrites the whole file from a given History.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.History
import java.io.File

class HistoryStore {

    private fun readHistory(path: File): History {
        return try {
            // Any Throwable from reading or parsing, including a missing file or malformed JSON,
            // reaches the catch.
            JsonFormats.json().decodeFromString(History.serializer(), path.readText())
        } catch (e: Throwable) {
            // A missing or unreadable history is replaced by an empty one on disk.
            val history = History()
            // If this write fails, its exception propagates out of readHistory, and the original
            // read error is lost.
            writeHistory(path, history)
            history
        }
    }

    private fun writeHistory(path: File, history: History) {
        // writeText replaces the file's existing content rather than appending to it.
        path.writeText(JsonFormats.json().encodeToString(History.serializer(), history))
    }

    fun openChannelStorage(path: File): HistoryFile {
        return HistoryFile(path, readHistory(path))
    }

    fun saveHistory(path: File, history: History) {
        writeHistory(path, history)
    }

    companion object {
        private val decodedText: String = decodeString(117, toXorChars(""))

        // Single-character strings get an extra XOR before decoding.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 66).toChar()
            return chars
        }

        // XOR-decodes the characters in place with a key that rotates every seven characters.
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) {
                    val s = String(chars)
                    return s.intern()
                }
                // With key 117, index 0 uses 117 xor 77 = 56.
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 57
                    2 -> 72
                    3 -> 27
                    4 -> 97
                    5 -> 8
                    else -> 66
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
