/*
 * Wraps one token string as a value whose equality and hash use only that string, and supplies the
 * two hooks that AccessTokenSerializer calls. The first hook is a marker constructor that rebuilds
 * an instance from a presence bitmask. The second is a static writer that emits the token as
 * element 0. Texts for toString and for the missing-token error come from a string table decoded
 * once, on class load, through three chained helpers.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
public class AccessToken(@get:JvmName(name = "getToken") 
    public val token: String) {
    
    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.ERROR
    )
    /**
     * Bit 0 of seen1 records that element 0 was read. With seen1 = 0, construction throws bn built
     * from a table text. Integer.MAX_VALUE, passed by the serializer's sequential read path, has
     * bit 0 set and passes.
     */
    internal constructor(seen1: Int, token: String?, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[4]) else token!!
    )
    
    public open operator override fun equals(other: Any?): Boolean {
        val receiver: AccessToken = other as? AccessToken ?: return false
        return token == receiver.token
    }
    
    public open override fun hashCode(): Int {
        return token.hashCode()
    }
    
    public open override fun toString(): String {
        val result: String = StringBuilder().append(strings[5]).append(token).append("")
            .toString()
        return result
    }
    
    public companion object {
        /** String table, decoded once when the class is loaded. */
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        public fun writeSelf(
            self: AccessToken,
            output: Hd,
            serialDesc: GD
        ) {
            // Writes the token unconditionally as element 0, because this field has no default
            // value to skip.
            output.a(serialDesc, 0, self.token)
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(6)
            val count = unpackStrings("", 10, 85, table, 0)
            unpackStrings("", 4, 23, table, count)
            return table as Array<String>
        }

        /**
         * Decodes the segments of [packed] into [table] starting at [start]; every segment after the first
         * is preceded by a character holding its length. Returns the next free slot.
         */
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var offset = 0
            var length = firstLength
            // Each later segment length is the code of the character at the current offset, and
            // that character is then stepped over. The loop ends once offset reaches the end of
            // packed.
            while (true) {
                table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return count
                }
                length = packed[offset].code
                offset++
            }
        }

        /** Flips the lone character of a one-character segment before decoding. */
        private fun prepareChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks repeat every 7 indices and are combined with key, so index 9 with key 85
                // takes mask 46 and XOR factor 85 xor 46 = 123.
                val mask = when (index % 7) {
                    0 -> 32
                    1 -> 81
                    2 -> 46
                    3 -> 101
                    4 -> 70
                    5 -> 54
                    else -> 29
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
