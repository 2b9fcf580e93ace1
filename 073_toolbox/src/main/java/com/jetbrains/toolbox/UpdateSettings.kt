/*
 * Holds a serializable set of update options and lets callers overwrite most of them, one at a
 * time, from JSON values by field name. Field names and two defaults come from a string table. The
 * companion object builds that table once, when the class loads, by splitting packed text into
 * length-prefixed segments and XOR-decoding each one. setField reads the table, so it relies on
 * that initialization having finished.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * The tracked flag is stored under a fixed JSON key rather than its property name.
 */
@Serializable
public data class UpdateSettings(
    var label: String? = null,  /* 0 */
    var enabled: Boolean = true,  /* 1 */
    var hidden: Boolean = true,  /* 2 */
    var locked: Boolean = true,  /* 3 */
    var beta: Boolean = true,  /* 4 */
    var location: String? = null,  /* 5 */
    var preview: Boolean = false,  /* 6 */
    var pinned: Boolean = false,  /* 7 */
    var summary: String = STRINGS[22],  /* 8 */
    val entries: MutableList<String> = ArrayList<String>(),  /* 9 */
    var extra: String? = null,  /* 10 */
    var version: String = STRINGS[26],  /* 11 */
    @SerialName("__MIGRATED__")
    var tracked: Boolean = false  /* 12 */
) {
    /**
     * Compares field with table entries in a fixed order and assigns the first match, as text or
     * as a Boolean. An unmatched name changes nothing, and entries, extra and version are never
     * set here. A non-primitive value, or a non-boolean one where a Boolean is expected, makes the
     * kotlinx accessor throw.
     */
    fun setField(field: String, value: JsonElement) {
        if (field == STRINGS[12]) {
            label = value.jsonPrimitive.content
            return
        }
        if (field == STRINGS[25]) {
            enabled = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[10]) {
            hidden = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[29]) {
            locked = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[17]) {
            beta = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[9]) {
            location = value.jsonPrimitive.content
            return
        }
        if (field == STRINGS[30]) {
            preview = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[23]) {
            pinned = value.jsonPrimitive.boolean
            return
        }
        if (field == STRINGS[5]) {
            summary = value.jsonPrimitive.content
            return
        }
        if (field == STRINGS[20]) {
            tracked = value.jsonPrimitive.boolean
        }
    }

    public companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val STRINGS: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val table = arrayOfNulls<String>(36)
            // The second call starts at the index the first one returned, so its entries follow
            // the first batch in the table.
            val count = unpack(table, 0, "", 22, 114)
            unpack(table, count, "", 5, 47)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each segment after the first is prefixed by a char holding its length
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            // The caller gives the first segment's length. Each later length is read from the char
            // just before that segment. The loop returns the next free index once the read
            // position reaches the end of the text.
            while (true) {
                table[count++] = decode(key, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return count
                length = packed[pos].code
                pos++
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Only single-char segments get this extra XOR before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt depends on the position modulo 7, so it repeats every seven chars:
                // index 9 gives 9 % 7 = 2, salt 51.
                val salt = when (index % 7) {
                    0 -> 84
                    1 -> 63
                    2 -> 51
                    3 -> 70
                    4 -> 41
                    5 -> 86
                    else -> 72
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
