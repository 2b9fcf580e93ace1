/*
 * Wraps a value of type fR and exposes a name, a version and a list of file strings. Each getter
 * passes an entry of the companion's string table to the wrapped value's a and converts the result
 * through JsonUtils. The table is filled once, when the companion is initialized, so every getter
 * depends on that step having finished.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

class PatchDescriptor(private val data: fR) {
    companion object {
        /**
         * Filled by init; entries 1, 4 and 5 are passed to a for the version, name and files.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(6)
            // The second call starts at the index the first returns, so both runs fill one
            // contiguous range of the six slots.
            val index = unpack(decoded, 0, "", 17, 94)
            unpack(decoded, index, "", 4, 54)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Decodes the entries of the packed text; every entry after the first is preceded by its length
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            // Starting at -1 lets the first increment land on 0. Later increments step past the
            // length character, so with firstLength 3 the entry is chars 0..2, char 3 gives the
            // next length n, and that entry starts at 4.
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, packed.substring(offset, offset + length))
                offset += length
                // Returns the next free slot once the whole packed text is used.
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-character entry gets an extra fixed XOR before the positional pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats with period 7, so position 8 uses the mask for 8 % 7 = 1. Each
                // character is XORed with key xor mask.
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 87
                    2 -> 24
                    3 -> 30
                    4 -> 112
                    5 -> 46
                    else -> 27
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal entries share one instance.
            return String(chars).intern()
        }
    }
    fun hasName(): Boolean {
        // False only when getName yields an empty string.
        return getName() != ""
    }

    fun getName(): String {
        return JsonUtils.getString(this@PatchDescriptor.data.a(strings[4]))
    }

    fun getVersion(): String {
        return JsonUtils.getString(this@PatchDescriptor.data.a(strings[1]))
    }

    fun getFiles(): List<String> {
        val files: fN? = this@PatchDescriptor.data.a(strings[5])
        // When a returns null, an empty list is returned. Otherwise only elements whose l() is
        // true and whose conversion is non-null are kept, so the result can be shorter than the
        // source.
        if (files != null) {
            val fileValues = ArrayList<String>()
            val iter = files.iterator()
            while (iter.hasNext()) {
                val element = iter.next()
                var value: String? = null
                if (element.l()) {
                    value = JsonUtils.getString(element)
                }
                if (value != null) {
                    fileValues.add(value)
                }
            }
            return fileValues
        }
        return emptyList()
    }

    fun getRawData(): fR {
        return this@PatchDescriptor.data.C()
    }
}
