/*
 * Wraps an fR node and reads fields from it, using keys held in the companion's string table: a
 * name, a key, a list of names, and the value of C() on the node. Every property goes back to the
 * node on each access and nothing is cached.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class ItemLocation constructor(private val node: fR) {
    /**
     * True when name is not the empty string; each call reads the name from the node again.
     */
    fun hasName(): Boolean {
        return name != ""
    }

    val name: String
        get() = node.a(strings[5]).asString()

    val key: String
        get() = node.a(strings[4]).asString()

    /**
     * Keeps only elements for which l() is true, and skips the rest. When the node gives null for
     * the key, the result is an empty list.
     */
    val names: List<String>
        get() {
            val buffer = InstalledApp.buffer
            val values = node.a(strings[1])
            if (values != null) {
                // The value is cast straight to Iterable, so a value of any other kind throws
                // ClassCastException at this point.
                val iterable: Iterable<*> = values as Iterable<*>
                val collection = ArrayList<String>()
                for (entry in iterable) {
                    val element = entry as fN
                    val text = if (element.l()) element.asString() else null
                    if (text != null) {
                        collection.add(text)
                    }
                    if (buffer == null) {
                        break
                    }
                }
                return collection
            }
            return emptyList()
        }

    /**
     * Each access calls C() on the node anew instead of returning the stored node.
     */
    val tree: fR
        get() {
            val copy = node.C()
            return copy
        }

    companion object {
        private val strings: Array<String> = buildStrings()

        /**
         * Fills six slots, where each chunk is preceded by a char that gives its length. Chunks of
         * the first source are decoded with key 120. Once that source runs out, the loop switches
         * to the second source, sets phase to 0, and decodes its chunks with key 58 until the end,
         * then returns.
         */
        private fun buildStrings(): Array<String> {
            val result = Array(6) { "" }
            var index = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u0006'
            var position = -1
            outer@ while (true) {
                var key = 120
                position++
                var chunk = encoded.substring(position, position + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, decodeChars(chunk))
                    when (phase) {
                        0 -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position >= length) return result
                            chunkLength = encoded[position]
                        }
                        else -> {
                            result[index++] = decoded
                            position += chunkLength.code
                            if (position < length) {
                                chunkLength = encoded[position]
                                continue@outer
                            }
                            encoded = ""
                            length = "".length
                            chunkLength = '\u0007'
                            position = -1
                        }
                    }
                    key = 58
                    position++
                    chunk = encoded.substring(position, position + chunkLength.code)
                    phase = 0
                }
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A chunk of a single char gets an extra XOR with 0x5c before the positional step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        /**
         * Uses the same positional XOR scheme as the other tables, with this class's own seven
         * values.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            run {
                var pos = 0
                while (true) {
                    if (length > pos) {
                        val ch = chars[pos]
                        chars[pos] = (ch.code xor (key xor when (pos % 7) {
                            0 -> 98
                            1 -> 21
                            2 -> 63
                            3 -> 109
                            4 -> 93
                            5 -> 96
                            else -> 92
                        })).toChar()
                        pos++
                        continue
                    }
                    break
                }
            }
            return String(chars).intern()
        }
    }
}
