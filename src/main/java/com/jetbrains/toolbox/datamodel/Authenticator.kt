/*
 * Serializable pair of an authentication type and a token type, with equality and hashing over
 * both fields and two predefined instances. At class load, the companion splits each encoded block
 * into segments, unmasks every segment into a string table and reads its constants from that
 * table. `toString` reads from the same table, so the table is filled before any instance text or
 * constant is used.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Authenticator(@SerialName("type") val source: String, @SerialName("token_type") val tokenType: String) {
    override fun toString(): String = strings[1]+this.source+strings[9]+this.tokenType+""

    override fun hashCode(): Int {
        // Hash folds source and then tokenType with multiplier 31, matching the two fields
        // compared in `equals`.
        var result = this.source.hashCode()
        result = 31 * result + this.tokenType.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is Authenticator) {
            return false
        } else {
            if (this.source != other.source) {
                return false
            } else {
                return this.tokenType == other.tokenType
            }
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Encrypted blocks: each holds length-prefixed segments, the first segment being 10 chars long
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            for ((block, key) in listOf("" to 22, "" to 24)) {
                var segmentLength = 10
                var index = 0
                while (true) {
                    decoded[count++] = decryptString(key, prepareChars(block.substring(index, index + segmentLength)))
                    index += segmentLength
                    if (index >= block.length) {
                        break
                    }
                    // After each segment, the character's code gives the next segment's length; a
                    // prefix with code 5 makes the next substring five characters long.
                    segmentLength = block[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        @JvmField
        val JETBRAINS_ACCOUNT: String = strings[12]
        @JvmField
        val ENTERPRISE: String = strings[13]
        val JBA = Authenticator(strings[10], strings[7])
        val Enterprise = Authenticator(strings[0], strings[2])

        private fun prepareChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // Only single-character segments get this extra xor with 0x36 before the general
            // unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x36).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask: Int
                // The mask repeats every seven positions, and each character is xored with key xor
                // mask; with key 22, position 0 uses 22 xor 88 = 78.
                when (position % 7) {
                    0 -> mask = 88
                    1 -> mask = 55
                    2 -> mask = 56
                    3 -> mask = 8
                    4 -> mask = 110
                    5 -> mask = 100
                    else -> mask = 54
                }

                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }

            // Interning returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
