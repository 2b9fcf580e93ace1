/*
 * Builds one ItemFilter out of several and rejects a name as soon as any of them, checked in the
 * order given to the constructor, rejects it. The companion builds a small string table once, when
 * the class is first initialised.
 */
package com.jetbrains.toolbox

class AllOfFilter(vararg filters: ItemFilter) : ItemFilter() {
    /**
     * Holds the vararg array as passed; an AllOfFilter built with no filters accepts every name,
     * because the loop in matches never runs and it falls through to true.
     */
    private val filters: Array<out ItemFilter>

    init {
        this.filters = filters
    }

    override fun matches(n: String): Boolean {
        val filters = this.filters
        // Read once per call; when it is null the loop ends right after the first filter that
        // accepts, so later filters are not consulted and the result is true.
        val cachedInts = Guard.getCachedInts()
        for (filter in filters) {
            if (!filter.matches(n)) {
                return false
            }
            if (cachedInts == null) {
                break
            }
        }
        return true
    }

    companion object {
        private val strings2: Array<String> = decodeStrings()

        // Decodes the encoded string table.
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(2)
            var stringsIndex = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 15
            var offset = -1
            while (true) {
                offset++
                val chunk = encoded.substring(offset, offset + chunkLength).toCharArray()
                if (chunk.size < 2) {
                    chunk[0] = (chunk[0].code xor 0x25).toChar()
                }
                for (index in chunk.indices) {
                    // Each character is XORed with 52 xor a mask picked by its index modulo 7, so
                    // the mask pattern repeats every seven characters of a chunk.
                    val mask = when (index % 7) {
                        0 -> 111
                        1 -> 110
                        2 -> 6
                        3 -> 37
                        4 -> 75
                        5 -> 67
                        else -> 37
                    }
                    chunk[index] = (chunk[index].code xor (52 xor mask)).toChar()
                }
                strings[stringsIndex++] = String(chunk).intern()
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                // The character just after a chunk gives the length of the next chunk, so every
                // chunk but the first is length-prefixed; the first chunk's length starts at 15.
                chunkLength = encoded[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
