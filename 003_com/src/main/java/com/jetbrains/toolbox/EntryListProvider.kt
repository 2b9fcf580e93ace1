/*
 * Supplies a descriptor provider whose display name comes from a string table built at class load,
 * and whose collectEntries pass checks the shared state's items against an analysis result. unpack
 * fills the table by slicing packed text into entries and passing each one to xorDecode.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class EntryListProvider(
    private val context: AppContext
) : DescriptorProvider {

    companion object {
        // XOR-encoded string table, decoded once at class load.
        @Suppress("UNCHECKED_CAST")
        private val b: Array<String> = arrayOfNulls<String>(6).also {
            // The returned next slot becomes the start of the second run, so the entries from both
            // packed strings land in one six-slot array.
            val next = unpack("", 11, 26, it, 0)
            unpack("", 10, 58, it, next)
        } as Array<String>

        // Each entry after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[next++] = xorDecode(key, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return next
                }
                // Example: with firstLength 3, the first entry is chars 0 to 2 and index then
                // lands on 3. That char's code gives the next length, and the increment at the top
                // of the loop skips past it.
                length = packed[index].code
            }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 8
                    1 -> 73
                    2 -> 31
                    3 -> 119
                    4 -> 24
                    5 -> 36
                    else -> 25
                }
                // The key is combined with a mask that cycles through seven values by position, so
                // position 7 reuses the mask of position 0. For example, key 26 with mask 8 XORs
                // that char with 18.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override val displayName: String
        get() = b[3]

    override fun collectEntries(result: AnalysisResult): fR? {
        val keys = mutableListOf<String>()
        for (it in context.state.items) {
            // Only items whose current value does not match the result and whose title is
            // non-empty are gathered.
            if (!it.current.matches(result) && it.title.isNotEmpty()) {
                keys.add(it.title)
            }
        }
        return objectOf()
    }

    override fun validateEntries(r: fR, o: AnalysisResult) {
        // Nothing to validate.
    }
}
