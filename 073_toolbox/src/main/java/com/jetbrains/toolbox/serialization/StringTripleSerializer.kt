/*
 * Serializes StringTriple as a three-element structure in which every element is required. Names
 * come from an array decoded once, when the object initialises, and that array must be declared
 * before the descriptor. serialize delegates field writing to StringTriple.write between
 * beginStructure and endStructure. deserialize gathers the parts and a presence mask, then leaves
 * the check for missing fields to StringTriple's constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated("This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object StringTripleSerializer :
    GeneratedSerializer<StringTriple> {
    /**
     * Must be initialised before descriptor, which reads its serial name and element names from
     * this array.
     */
    private val strings: Array<String> = decodeStrings()
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            strings[1],
            this, 3
        ).apply {
            // The false argument marks each element required. Call order sets indices 0, 1 and 2.
            addElement(strings[0], false)
            addElement(strings[2], false)
            addElement(strings[6], false)
        }

    override fun serialize(encoder: Encoder, value: StringTriple) {
        val theDescriptor = descriptor
        val output = encoder.beginStructure(theDescriptor)
        StringTriple.write(value, output, theDescriptor)
        output.endStructure(theDescriptor)
    }

    override fun deserialize(decoder: Decoder): StringTriple {
        val theDescriptor = descriptor
        var seen1 = 0
        var firstPart: String? = null
        var secondPart: String? = null
        var thirdPart: String? = null
        val string = decoder.beginStructure(theDescriptor)
        // The index-driven loop runs when the format cannot promise sequential order. It sets bit
        // 1 shl i for each element it reads.
        if (!string.decodeSequentially()) {
            while (true) {
                // Returns the next element index the format found, or -1 once nothing remains.
                val i = string.decodeElementIndex(theDescriptor)
                when (i) {
                    0 -> {
                        firstPart = string.decodeStringElement(theDescriptor, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        secondPart = string.decodeStringElement(theDescriptor, 1)
                        // Example: input carrying only elements 0 and 2 ends with seen1 = 1 or 4 =
                        // 5, so the constructor throws MissingFieldException at its bit-2 check.
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        thirdPart = string.decodeStringElement(theDescriptor, 2)
                        seen1 = seen1 or 4
                    }
                    -1 -> break
                    else -> throw UnknownFieldException(i)
                }
            }
        } else {
            // Sequential formats supply all three strings in order. Int.MAX_VALUE marks every
            // field as present.
            firstPart = string.decodeStringElement(theDescriptor, 0)
            secondPart = string.decodeStringElement(theDescriptor, 1)
            thirdPart = string.decodeStringElement(theDescriptor, 2)
            seen1 = Int.MAX_VALUE
        }
        string.endStructure(theDescriptor)
        // The trailing null is the serialization constructor marker.
        return StringTriple(seen1, firstPart, secondPart, thirdPart, null)
    }

    /**
     * Returns one StringSerializer per element, in index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer)

    private fun decodeStrings(): Array<String> {
        // Has seven slots, filled by two chained blobs. The cast relies on both blobs together
        // filling every slot.
        val decoded = arrayOfNulls<String>(7)
        val count = decodeBlob("", '\b', 56, decoded, 0)
        decodeBlob("", '\u0007', 55, decoded, count)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // The first encrypted string of a blob has a fixed length; every later one is prefixed by its length char.
    private fun decodeBlob(blob: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
        // count tracks the next free slot in target, and its final value is returned so the second
        // blob can continue from it.
        var count = start
        var length = firstLength.code
        var index = 0
        while (true) {
            // Each piece is adjusted, decoded and stored before index moves past it.
            target[count++] = decode(key, toXorChars(blob.substring(index, index + length)))
            index += length
            // Once index reaches the blob's end, no length char follows and the slot count is
            // returned.
            if (index >= blob.length) {
                return count
            }
            // The char after each piece gives the next piece's length and is skipped, not decoded.
            length = blob[index].code
            index++
        }
    }

    private fun toXorChars(string: String): CharArray {
        val chars = string.toCharArray()
        // Only a one-character piece gets this XOR before decode applies its positional masks.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x57).toChar()
        }
        return chars
    }

    private fun decode(i: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven characters, so position 7 uses the same mask as
            // position 0.
            val mask = when (index % 7) {
                0 -> 99
                1 -> 75
                2 -> 59
                3 -> 92
                4 -> 70
                5 -> 95
                else -> 87
            }
            // Each char is XORed with the blob key combined with its position mask.
            chars[index] = (chars[index].code xor (i xor mask)).toChar()
        }
        // Interning makes equal decoded names share one pooled instance.
        return String(chars).intern()
    }
}
