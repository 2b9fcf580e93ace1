/*
 * Writes one field into a JSON generator: the wrapped collection is turned into an array by
 * asJsonArray and written under the first name in a key table. The class is a Function1 over the
 * generator, so it can be passed wherever a write callback is expected, and invoke only forwards
 * to writeTo. The companion's init decodes the key table once, and every instance shares it.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class CollectionFieldWriter(private val target: Collection<*>) :
    Function1<com.a.a.c.j.fR, Unit> {
    override fun invoke(gen: fR) {
        writeTo(gen)
    }

    fun writeTo(gen: fR) {
        val keys = CollectionFieldWriter.keys
        val jsonArr = asJsonArray(target)
        // keys[0] is the field name, and the cast to fN matches the generator's a(String, fN)
        // overload.
        gen.a(keys[0], jsonArr as fN)
    }

    companion object {
        private val keys: Array<String>
        /**
         * Input of one character gets an extra xor with 0x0a before decodeString runs. Longer
         * input passes through unchanged.
         */
        private fun decodeChars(inp: String): CharArray {
            val carr = inp.toCharArray()
            if (carr.size < 2) {
                carr[0] = (carr[0].code xor 0x0a).toChar()
            }
            return carr
        }

        /**
         * Each character is xored with vc xor a mask picked by index mod 7, so the masks repeat
         * every seven characters; index 8, for example, uses the mask for 8 % 7 = 1. Interning
         * makes equal decoded keys share one instance.
         */
        private fun decodeString(vc: Int, carr: CharArray): String {
            var i = 0
            while (i < carr.size) {
                val mask = when (i % 7) {
                    0 -> 105
                    1 -> 66
                    2 -> 103
                    3 -> 62
                    4 -> 28
                    5 -> 1
                    else -> 10
                }
                carr[i] = (carr[i].code xor (vc xor mask)).toChar()
                i++
            }
            return String(carr).intern()
        }

        // Decode the packed string table; each entry's length precedes it
        init {
            val strings = arrayOfNulls<String>(2)
            var idx = 0
            val packed = ""
            val length = "".length
            var count = 6
            var pos = -1
            // Each pass decodes count characters starting at pos + 1, so pos++ steps over the
            // length character. The first entry's length is fixed at 6, and pos then lands on the
            // next length character.
            while (true) {
                pos++
                strings[idx++] = decodeString(89, decodeChars(packed.substring(pos, pos + count)))
                pos += count
                if (pos >= length) {
                    break
                }
                count = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            keys = strings as Array<String>
        }
    }
}
