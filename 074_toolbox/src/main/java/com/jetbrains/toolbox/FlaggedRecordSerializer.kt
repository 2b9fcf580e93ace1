/*
 * Serializes CertificateSetting with kotlinx.serialization as a structure of two elements, a
 * string at index 0 and a boolean at index 1. Writing hands the open CompositeEncoder to
 * CertificateSetting.write$Self. Reading gathers the elements into locals, records the arrived
 * ones as bits in seen1 and passes them to the CertificateSetting constructor. The serial name and
 * element names come from a string table that the object's init block decodes, and both methods
 * depend on the descriptor built there. The value of BuildFlags.flag() decides which reading path
 * runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
public object FlaggedRecordSerializer : GeneratedSerializer<CertificateSetting> {
    /**
     * Decoded name table filled in init; index 3 is the serial name, and indices 1 and 5 are the
     * names of elements 0 and 1.
     */
    private val strings: Array<String>

    /**
     * Assigned once at the end of init and passed to every begin, read, write and end call, so the
     * element indices used below must match its addElement order.
     */
    override val descriptor: SerialDescriptor

    override fun serialize(encoder: Encoder, value: CertificateSetting) {
        // The structure is opened and closed here, so write$Self only emits the elements between
        // those two calls.
        val feb: CompositeEncoder = encoder.beginStructure(this.descriptor)
        CertificateSetting.`write$Self`(value, feb, this.descriptor)
        feb.endStructure(this.descriptor)
    }

    override fun deserialize(decoder: Decoder): CertificateSetting {
        // Bit 0 marks element 0 and bit 1 marks element 1, so a read that saw only element 1 gives
        // seen1 = 2, and the sequential path sets every bit at once.
        var seen1: Int = 0
        // Only whether this is zero matters below; it picks both the sequential fallback and how
        // the index loop advances.
        val mask: Int = BuildFlags.flag()
        var localselected: String? = null
        var localactual: Boolean = false
        val feb: CompositeDecoder = decoder.beginStructure(this.descriptor)
        var decodedSequentially = false
        // When the decoder reports sequential decoding, both elements are read in order with no
        // index lookups, and that result stands only when mask is 0; otherwise the index loop also
        // runs.
        if (feb.decodeSequentially()) {
            localselected = feb.decodeStringElement(this.descriptor, 0)
            localactual = feb.decodeBooleanElement(this.descriptor, 1)
            seen1 = Integer.MAX_VALUE
            decodedSequentially = mask == 0
        }
        if (!decodedSequentially) {
            loop@ while (true) {
                // The decoder returns -1 when the structure has no more elements, and any index
                // other than 0 or 1 throws UnknownFieldException.
                val index: Int = feb.decodeElementIndex(this.descriptor)
                when (index) {
                    -1 -> break@loop
                    0, 1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // With the mask set, element 0 falls through to the read of element 1
                if (index == 0) {
                    localselected = feb.decodeStringElement(this.descriptor, 0)
                    seen1 = seen1 or 1
                    if (mask == 0) {
                        continue@loop
                    }
                }
                localactual = feb.decodeBooleanElement(this.descriptor, 1)
                seen1 = seen1 or 2
                if (mask != 0) {
                    break@loop
                }
            }
        }
        feb.endStructure(this.descriptor)
        // seen1 goes to the constructor with the values, so it can tell which elements were
        // actually read.
        return CertificateSetting(seen1, localselected, localactual, null)
    }

    /**
     * Order follows the element indices: StringSerializer for 0, BooleanSerializer for 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf<KSerializer<*>>(StringSerializer, BooleanSerializer)

    /**
     * Only a one-character chunk is changed, with its code XORed with 0x50; a longer chunk comes
     * back with its characters unchanged.
     */
    private fun toXorChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 0x50).toChar()
        }
        return charArray
    }

    /**
     * Each character is XORed with index and with the table entry at i % 7, so the table repeats
     * every seven characters; position 8, for example, uses entry 1. The result is interned.
     */
    private fun decodeString(index: Int, chars: CharArray): String {
        var imod: Int
        var current: Char
        for (i in 0 until chars.size) {
            current = chars[i]
            imod = i % 7
            current = (current.code xor (index xor
                    intArrayOf(
                            107,
                            53,
                            28,
                            104,
                            120,
                            58,
                            80
                    )[imod])).toChar()
            chars[i] = current
        }
        return String(chars).intern()
    }

    /**
     * Each pass skips one position, reads chunkLength characters, decodes them with key and stores
     * the result in the next slot. For example, the first chunk spans positions 0 to 4, position
     * then becomes 5, and if 5 is inside the part, the character there gives the next chunk's
     * length, which starts at 6. A finished first part switches to the second with key 30 and
     * length 7, and the loop ends once the second part is done.
     */
    init {
        // Decodes the packed string table: two packed parts, each made of length-prefixed chunks
        val decoded = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = "".length
        var chunkLength = 5
        var position = -1
        var key = 35
        var lastPart = false
        while (true) {
            position++
            decoded[count++] = decodeString(key, toXorChars(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < packedLength) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPart) {
                break
            }
            packed = ""
            packedLength = "".length
            chunkLength = 7
            position = -1
            key = 30
            lastPart = true
        }
        // The cast needs all six slots filled by the loop.
        strings = decoded as Array<String>
        // Two elements are declared, and neither is optional (false).
        val feb: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this,
                2
        )
        feb.addElement(strings[1], false)
        feb.addElement(strings[5], false)
        this.descriptor = feb
    }
}
