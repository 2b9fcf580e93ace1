/*
 * Value object that pairs a name and a byte size with the BundleSource that owns it. equals and
 * hashCode both cover all three fields, so instances behave consistently as map keys and set
 * members. toString joins the fields with stored label strings, which the companion unpacks once
 * when it initializes.
 */
package com.jetbrains.toolbox

class NamedSize(val name: String, val size: Long, val owner: BundleSource) {
    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Two passes with different seeds fill the five slots, and the second pass writes from
            // the count the first one returned.
            val result = arrayOfNulls<String>(5)
            val count = unpack("", 29, 113, result, 0)
            unpack("", 9, 121, result, count)
            return result as Array<String>
        }

        // Chunks are stored back to back; every chunk after the first is preceded by its length
        private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                // index starts at -1, so this step lands on 0 for the first chunk and later lands
                // just past each length character. Example: with firstLength 3, the first chunk is
                // 0..3, index moves to 3, and the character at 3 gives the next length.
                index++
                into[count++] = decode(seed, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
            }
        }

        // Reverses the XOR masking of a stored string constant
        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x27).toChar()
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 77
                    1 -> 35
                    2 -> 60
                    3 -> 71
                    4 -> 32
                    5 -> 50
                    else -> 39
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return strings[0] + this.name + strings[1] + this.size + strings[2] + this.owner
    }

    override fun hashCode(): Int {
        var result = this.name.hashCode()
        // Example: a name hash of 1, a size of 5 (which hashes to 5) and an owner hash of 2 give
        // 31 * (31 * 1 + 5) + 2 = 1118.
        result = 31 * result + this.size.hashCode()
        result = 31 * result + this.owner.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedSize) return false
        if (this.name != other.name) return false
        if (this.size != other.size) return false
        if (this.owner != other.owner) return false
        return true
    }
}
