/*
 * Holds an immutable state made of an active flag, an optional target and a snapshot, with value
 * equality over all three fields and a text form built from a companion string table. The
 * companion's init fills that table once, when the class is first used, by passing each chunk
 * through toXorChars and then decodeString. equals and hashCode read the same three fields, so
 * equal states hash alike.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ConnectionState(
    private val active: Boolean,
    val target: EncodedContent?,
    val snapshot: fR
) {
    /**
     * Concatenates table entries as labels between the field values, using entries 1, 3 and 2 in
     * that order.
     */
    override fun toString(): String {
        return strings[1] +
                active +
                strings[3] +
                target +
                strings[2] +
                snapshot +
                ""
    }

    /**
     * Mixes the fields with the multiplier 31. For example, an active state with a null target
     * starts at 1, becomes 31*1+0 = 31, and ends as 31*31 plus the snapshot hash, which is 961
     * plus that hash.
     */
    override fun hashCode(): Int {
        val c = 31
        var n = if (this.active) 1 else 0
        n = c * n + (target?.hashCode() ?: 0)
        n = c * n + snapshot.hashCode()
        return n
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ConnectionState) {
            return false
        }
        // Each comparison uses ==, so a null target only equals another null target.
        return (this.active == other.active &&
                this.target == other.target &&
                this.snapshot == other.snapshot)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table in two passes, each with its own key.
            val decoded = Array(4) { "" }
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 5
            var pos = -1
            // Each pass reads chunkLength chars starting just after pos. The char right after that
            // chunk gives the next chunk's length as its code value, and the loop ends once pos
            // reaches the data length.
            while (true) {
                pos++
                decoded[count++] = decodeString(20, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) break
                chunkLength = data[pos].code
            }
            data = ""
            dataLength = data.length
            chunkLength = 8
            pos = -1
            while (true) {
                pos++
                decoded[count++] = decodeString(83, toXorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= dataLength) break
                chunkLength = data[pos].code
            }
            strings = decoded
        }

        /**
         * XORs each char with i XOR a key picked by position modulo 7, so the key pattern repeats
         * every seven chars; the result is interned.
         */
        private fun decodeString(i: Int, c: CharArray): String {
            for (pos in c.indices) {
                val key = when (pos % 7) {
                    0 -> 0x7c
                    1 -> 0x7f
                    2 -> 0x29
                    3 -> 0x50
                    4 -> 0x53
                    5 -> 0x26
                    else -> 0x55
                }
                c[pos] = (c[pos].code xor (i xor key)).toChar()
            }
            return String(c).intern()
        }

        /**
         * Only a one-char array gets an extra XOR on its single char; longer arrays pass through
         * unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x55).toChar()
            }
            return cs
        }
    }
}
