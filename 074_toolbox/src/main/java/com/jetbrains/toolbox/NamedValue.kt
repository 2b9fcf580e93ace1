/*
 * NamedValue holds a required name and an optional TokenData target that defaults to null;
 * toString places decoded labels before each field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.token.TokenData

data class NamedValue(val name: String, val target: TokenData? = null) {

    override fun toString(): String = "${strings[0]}${name}${strings[1]}${target}"

    companion object {

        // Encoded string table, decoded segment by segment
        private val strings: Array<String> by lazy {
            val tmp = arrayOfNulls<String>(3)
            var i = 0
            // There is a single triple here, so its segments must number exactly three to fill tmp
            // without leaving a null slot or overrunning the array.
            for ((data, first, xor) in arrayOf(Triple("", 17, 37))) {
                var length = first
                var pos = -1
                while (true) {
                    pos++
                    tmp[i++] = unpackString(xor, unpackChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].toInt()
                }
            }

            @Suppress("UNCHECKED_CAST")
            tmp as Array<String>
        }

        private fun unpackChars(str: String): CharArray = str.toCharArray().apply {
            if (this.size < 2) this[0] = (this[0].toInt() xor 0x5D).toChar()
        }

        /**
         * Masks cycle every seven chars by pos % 7, so position 9 uses the same mask as position
         * 2; each mask is also XORed with the triple's key.
         */
        private fun unpackString(xor: Int, ca: CharArray): String = ca.indices.fold(ca) { _, pos ->
            val mask = when (pos % 7) {
                0 -> 0x27
                1 -> 0x3F
                2 -> 0x75
                3 -> 0x0B
                4 -> 0x68
                5 -> 0x66
                else -> 0x5D
            }; ca[pos] = (ca[pos].toInt() xor (xor xor mask)).toChar(); ca
        }.let { String(it).intern() }
    }
}
