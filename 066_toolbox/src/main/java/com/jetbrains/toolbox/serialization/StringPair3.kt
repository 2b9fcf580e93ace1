/*
 * Holds a key and a value string and is serialized by StringPairSerializer4. The companion's init
 * fills a seven-entry string table, which toString uses as separators and the constructor uses as
 * field names in missing-field errors. write emits key then value as string elements. The only
 * constructor takes a presence mask from the deserializer and throws MissingFieldException unless
 * bits 1 and 2 are both set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = StringPairSerializer4::class)
class StringPair3 {
    companion object StringPairCompanion {
        private val strings: Array<String>

        @JvmStatic
        fun write(stringPair: StringPair3, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, stringPair.key!!)
            output.encodeStringElement(serialDesc, 1, stringPair.value!!)
        }

        private fun decodeChars(string: String): CharArray {
            val workingCharArray = string.toCharArray()
            if (workingCharArray.size < 2) {
                val workingChar = workingCharArray[0]
                workingCharArray[0] = (workingChar.toInt() xor 33).toChar()
            }
            return workingCharArray
        }

        /**
         * XORs each char in place with cannon XOR a key chosen by index mod 7, then interns the
         * result. Example: with cannon 109, index 0 uses 109 xor 81 = 60.
         */
        private fun decodeString(cannon: Int, workingArray: CharArray): String {
            var workingIndex = 0
            val workingArrayLength = workingArray.size
            while (workingArrayLength > workingIndex) {
                val notString: Int = when (workingIndex % 7) {
                    0 -> 81
                    1 -> 122
                    2 -> 55
                    3 -> 115
                    4 -> 22
                    5 -> 78
                    else -> {
                        val x = 33
                        x
                    }
                }
                val workingChar = workingArray[workingIndex].toInt()
                workingArray[workingIndex] = (workingChar xor (cannon xor notString)).toChar()
                workingIndex += 1
            }
            val androidString = String(workingArray)
            return androidString.intern()
        }

        init {
            // Builds the string table from the encoded blobs
            strings = Array<String>(7) { "" }
            var stringIndex = 0
            var origin = ""
            var originLength = origin.length
            // The first source is read in chunks starting at length 10 with key 109. Once it is
            // exhausted, the second source is read starting at length 4 with key 1. Each chunk's
            // following char sets the next chunk's length.
            var shifter = 10
            var baseIndex = -1
            l1@ while (true) {
                var startIndex = 109
                baseIndex++
                var shiftedString = origin.substring(baseIndex, baseIndex + shifter)
                var i = -1
                while (true) {
                    val adjustedString = decodeChars(shiftedString)
                    val decodedString = decodeString(startIndex, adjustedString)
                    if (i == 0) {
                        strings[stringIndex++] = decodedString
                        baseIndex += shifter
                        if (baseIndex < originLength) {
                            shifter = origin.get(baseIndex).toInt()
                        } else {
                            break@l1
                        }
                    } else {
                        strings[stringIndex++] = decodedString
                        baseIndex += shifter
                        if (baseIndex < originLength) {
                            shifter = origin.get(baseIndex).toInt()
                            continue@l1
                        }
                        origin = ""
                        originLength = origin.length
                        shifter = 4
                        baseIndex = -1
                    }
                    startIndex = 1
                    baseIndex++
                    shiftedString = origin.substring(baseIndex, baseIndex + shifter)
                    i = 0
                }
            }
        }
    }

    private val key: String?
    private val value: String?

    override fun toString(): String {
        // StringBuilder.append writes a null key or value as the text "null", so toString never
        // throws on null fields.
        return StringBuilder().append(strings[4]).append(this.key).append(strings[1]).append(this.value)
            .append("").toString()
    }

    /**
     * Combines the two hashes as 31 * key + value, with null counting as 0. Example: a null key
     * with a value hashing to 5 gives 5. This matches equals, which compares the same two fields.
     */
    override fun hashCode(): Int =
        ((key?.hashCode() ?: 0) * 31 + (value?.hashCode() ?: 0))

    override fun equals(other: Any?): Boolean {
        // The identity check skips the field comparison. Any other object matches only if it is a
        // StringPair3 with equal key and value.
        return if (this !== other) {
            other is StringPair3 && key == other.key && value == other.value
        } else {
            true
        }
    }

    constructor(variance: Int, key: String?, value: String?, serializationConstructorMarker: SerializationConstructorMarker?) {
        // variance bit 1 marks the key present and bit 2 the value. Example: mask 1 assigns the
        // key, then throws for the value; mask 3, or Int.MAX_VALUE from sequential decoding,
        // passes both checks.
        if (variance and 1 == 0) {
            throw MissingFieldException(strings[2])
        } else {
            this.key = key
            if (variance and 2 == 0) {
                throw MissingFieldException(strings[6])
            } else {
                this.value = value
            }
        }
    }
}
