/*
 * Holds an installation's name, path and version as an immutable value, with equality and hashing
 * over all three fields. Its readable form splices those fields between entries of a string table.
 * The companion builds that table once, at class initialisation, so toString can index it. Each
 * entry comes from a chunk that mask may adjust before decode XORs it.
 */
package com.jetbrains.toolbox

import b.b.GU

@GU
class InstallRecord(val name: String, val path: String, val version: String) {

    @Suppress("UNCHECKED_CAST")
    companion object {
        /**
         * Twelve slots, filled in decode order by the init block; toString reads entries 2, 8 and
         * 11.
         */
        private val strings: Array<String>

        init {
            // Decodes the string table, stored as length-prefixed chunks in two parts
            val table = arrayOfNulls<String>(12)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u000b'.code
            var key = 64
            var lastPart = false
            var pos = -1
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                // count advances once per chunk, so the table keeps the chunks' order across both
                // parts.
                table[count++] = decode(key, mask(chunk))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                // When the first part is used up, the loop reloads with the second part and a new
                // key; lastPart ends the loop after that part.
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u000b'.code
                key = 96
                lastPart = true
                pos = -1
            }
            strings = table as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-char chunk gets this extra XOR before decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every seven chars, so index 9 uses the same salt as index 2;
                // each char is XORed with key xor salt.
                val salt = when (index % 7) {
                    0 -> 99
                    1 -> 126
                    2 -> 105
                    3 -> 36
                    4 -> 121
                    5 -> 125
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Folds the fields with multiplier 31 in the same order equals compares them, so equal
        // records hash alike.
        result = 31 * result + path.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    override fun equals(other: Any?) = this === other || other is InstallRecord && name == other.name && path == other.path && version == other.version

    override fun toString() = "${strings[8]}$name${strings[11]}$path${strings[2]}$version${""}"
}
