/*
 * Writes a collection into the builder as one keyed entry: invoke hands the builder to
 * writeValues, which passes strings[1] from a table built once when the companion loads, together
 * with toJsonArray of the constructor's values.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class CollectionWriter(private val values: Collection<Any?>) : Function1<fR, Unit> {


    private companion object {

        /**
         * The first segment is 9 chars from index 0, and each later length is read from the char
         * just after the previous segment, so the next length sits at index 9 and that segment
         * starts at index 10.
         */
        private val strings = run {
            val ss = arrayOfNulls<String>(2)
            var index = 0
            val str = ""
            val len = str.length
            var count = 9
            var startIdx = -1
            while (true) {
                startIdx++
                ss[index++] = decodeString(78 /* 0x4e */, toXorChars(str.substring(startIdx, startIdx + count)))
                startIdx += count
                if (startIdx >= len) break
                count = str[startIdx].code
            }
            ss
        }

        /**
         * Only a one-char segment gets the extra XOR with 30 before decodeString runs.
         */
        private fun toXorChars(value: String) = value.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 30).toChar()
            }
        }

        private fun decodeString(anotherString: Int, data: CharArray): String {
            for (ii in data.indices) {
                // The mask repeats every 7 positions, so position 9 uses the same mask as position
                // 2.
                data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                    0 -> 82
                    1 -> 46
                    2 -> 90
                    3 -> 93
                    4 -> 86
                    5 -> 81
                    else -> 30
                })).toChar()
            }
            return String(data).intern()
        }
    }


    override fun invoke(configbuilder: fR) = writeValues(configbuilder)

    fun writeValues(configbuilder: fR) {
        configbuilder.a(strings[1], toJsonArray(this.values))
    }
}
