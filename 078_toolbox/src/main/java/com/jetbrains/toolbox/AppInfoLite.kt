/*
 * Wraps an fR node and reads four string fields and one long from it, using keys looked up by
 * position in a string table that the companion object builds once at class load. Each string
 * getter fetches a child with node.a and converts it through ItemUtils.getString, and settingsNode
 * hands back the result of node.C(). Equality and hashing depend only on the wrapped node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Typed accessors for name, version, channel, path and size of the wrapped node.
 */
class AppInfoLite(private val node: fR) {

    companion object {
        /**
         * Built once when the companion initialises; the getters below index into it by fixed
         * position, so entry order matters.
         */
        private val strings: Array<String> = decodeStrings()

        /** Restores the string table used by this class. */
        private fun decodeStrings(): Array<String> {
            // Seven slots, one per decoded chunk; a count past seven would throw
            // ArrayIndexOutOfBoundsException.
            val table = arrayOfNulls<String>(7)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 4
            var key = 15
            var index = -1
            var lastPart = false
            // Each pass decodes one chunk and then reads the char just after it as the next
            // chunk's length; running past the end switches once to the second source with its own
            // key and starting length, and running past that ends the loop.
            while (true) {
                index++
                table[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                length = source.length
                chunkLength = 14
                key = 57
                index = -1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-char chunk gets this extra XOR; longer chunks reach decode unchanged.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles every seven positions; with key 15, the char at position 0 is
                // XORed with 15 xor 106 = 101.
                val salt = when (i % 7) {
                    0 -> 106
                    1 -> 35
                    2 -> 102
                    3 -> 46
                    4 -> 44
                    5 -> 85
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interned, so equal keys share one String instance.
            return String(chars).intern()
        }
    }

    /**
     * Checks only name, version and channel; path and size play no part.
     */
    fun isValid(): Boolean = name != "" && version != "" && channel != ""
    val name: String get() = ItemUtils.getString(node.a(strings[5]))
    val version: String get() = ItemUtils.getString(node.a(strings[1]))
    val channel: String get() = ItemUtils.getString(node.a(strings[3]))
    val path: String get() = ItemUtils.getString(node.a(strings[6]))
    /**
     * Unlike the string getters, this passes 0L straight to the child's own a method instead of
     * going through ItemUtils.
     */
    val sizeBytes: Long get() = node.a(strings[0]).a(0L)
    val settingsNode: fR get() = node.C()

    /**
     * Two wrappers are equal when their nodes are equal, which keeps equals consistent with
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean = node == (other as? AppInfoLite)?.node
    override fun hashCode(): Int = node.hashCode()
}
