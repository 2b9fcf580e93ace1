/*
 * Holds a serializable settings record whose defaults and JSON field names come from a private
 * string table built once in the companion object. The table is filled from two encoded blobs at
 * class load, before any instance reads it. applyField then lets a caller set single properties
 * from JSON elements by matching the field name against table entries.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import c.b.e.Json
import c.b.e.JsonElement
import c.b.e.boolean
import c.b.e.jsonPrimitive

@Serializable
data class AppSettings2(
        var label: String? = null,
        var enabled: Boolean = true,
        var visible: Boolean = true,
        var notify: Boolean = true,
        var verbose: Boolean = true,
        var location: String? = null,
        var compact: Boolean = false,
        var sticky: Boolean = false,
        var beta: Boolean = false,
        var version: String = strings[33],
        val items: MutableList<String> = mutableListOf(),
        var description: String? = null,
        var url: String = strings[18],
        @SerialName("__MIGRATED__")
        var migrated: Boolean = false
) {
    /**
     * Matches the name against table entries, reading booleans or raw text from the primitive. A
     * name that matches no entry leaves the object unchanged. The items, description and url
     * properties cannot be set here.
     */
    fun applyField(field: String, value: JsonElement) {
        when (field) {
            strings[4] -> enabled = value.jsonPrimitive.boolean
            strings[23] -> verbose = value.jsonPrimitive.boolean
            strings[1] -> notify = value.jsonPrimitive.boolean
            strings[32] -> migrated = value.jsonPrimitive.boolean
            strings[11] -> label = value.jsonPrimitive.content
            strings[5] -> visible = value.jsonPrimitive.boolean
            strings[22] -> compact = value.jsonPrimitive.boolean
            strings[14] -> location = value.jsonPrimitive.content
            strings[7] -> version = value.jsonPrimitive.content
            strings[3] -> sticky = value.jsonPrimitive.boolean
            strings[17] -> beta = value.jsonPrimitive.boolean
        }
    }

    companion object {
        /**
         * Declared before json so the table is ready when constructor defaults index into it.
         */
        private val strings: Array<String> = decodeTable()
        val json = Json { ignoreUnknownKeys = true }

        // The string table is stored encoded in two blobs; each entry is preceded by its length.
        private fun decodeTable(): Array<String> {
            // Holds 38 slots; the second blob continues at the index the first returns.
            val table = arrayOfNulls<String>(38)
            val count = decodeBlob(table, 0, "", 5, 32)
            decodeBlob(table, count, "", 15, 50)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * pos starts at -1 so each entry is read one past its length character. For example, with
         * firstLength 5 it reads chars 0 to 4, takes the next length from char 5, and reads from
         * 6. Returns the next free slot.
         */
        private fun decodeBlob(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var count = start
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                table[count++] = decodeChars(key, splitChars(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) {
                    return count
                }
                length = blob[pos].code
            }
        }

        private fun splitChars(raw: String): CharArray {
            val line = raw.toCharArray()
            if (line.size < 2) {
                // A one-character entry gets an extra xor with 7 before the shared decoding.
                line[0] = line[0].code.xor(7).toChar()
            }
            return line
        }

        private fun decodeChars(id: Int, line: CharArray): String {
            var perm: Int
            for (i in line.indices) {
                // The mask cycles through seven constants by index, so index 8 reuses the constant
                // for index 1 (117), xored with the blob key.
                perm = when (i % 7) {
                    0 -> 33
                    1 -> 117
                    2 -> 98
                    3 -> 90
                    4 -> 85
                    5 -> 88
                    else -> 7
                }
                line[i] = line[i].code.xor(id.xor(perm)).toChar()
            }
            return String(line).intern()
        }
    }
}
