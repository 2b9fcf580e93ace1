/*
 * Wraps a tree node holding contact details (name, email, phone, address) and an expiry value,
 * reading each through a key from a seven-entry string table decoded when the class loads. The
 * record counts as valid when name, email and phone are non-empty. Equality and hashing depend
 * only on the wrapped node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Patch(private val node: fR) {

    /**
     * Address and expiry are not checked here, so a record can be valid with both of them empty.
     */
    val isValid: Boolean
        get() = this.name != "" && this.email != "" && this.phone != ""

    val name: String
        get() = this.node.a(c[6]).asString()

    val email: String
        get() = this.node.a(c[3]).asString()

    val phone: String
        get() = this.node.a(c[2]).asString()

    val address: String
        get() = node.a(c[1]).asString()

    /**
     * Reads the expiry field through a(0L), with 0 passed as the fallback argument.
     */
    val expiry: Long
        get() = node.a(c[0]).a(0L)

    /**
     * Returns the result of C() on the node and does not return the wrapped node itself.
     */
    fun settingsNode(): fR {
        return node.C()
    }

    /**
     * Node-based equality matches hashCode below; a non-Patch argument compares this node against
     * null.
     */
    override fun equals(other: Any?): Boolean {
        val patch = other as? Patch
        return this.node == patch?.node
    }

    override fun hashCode(): Int {
        return this.node.hashCode()
    }

    companion object {
        private val c: Array<String>

        /**
         * Uses the same segment layout as the other string tables: the first pass starts with a
         * segment length of 4 and key 68, and the second pass starts with length 17 and key 4. The
         * two passes together must produce exactly seven entries.
         */
        init {
            // The string table is stored as two runs of length-prefixed, XOR-encoded segments
            val decoded = arrayOfNulls<String>(7)
            var count = 0
            var source = ""
            var length = source.length
            var segmentLength = '\u0004'.code
            var position = -1
            var key = 68
            var secondPass = false
            while (true) {
                position++
                decoded[count++] = decodeString(key, xorChars(source.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    segmentLength = source[position].code
                    continue
                }
                if (secondPass) break
                secondPass = true
                source = ""
                length = source.length
                segmentLength = '\u0011'.code
                position = -1
                key = 4
            }
            @Suppress("UNCHECKED_CAST")
            c = decoded as Array<String>
        }

        /**
         * The extra XOR with 0x67 applies only to one-character segments.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask that repeats every seven
         * positions; for example, index 9 gives 9 % 7 = 2 and uses mask 98.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 38
                    2 -> 98
                    3 -> 29
                    4 -> 32
                    5 -> 46
                    else -> 103
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
