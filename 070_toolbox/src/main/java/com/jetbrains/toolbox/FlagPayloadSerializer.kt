/*
 * Turns MarkFavoriteRequest into a two-element structure and back: a string at index 0 and a
 * boolean at index 1. serialize opens a structure on descriptor and lets
 * MarkFavoriteRequest.`Write$Self` write the fields. deserialize reads the fields back and records
 * in a bit mask which ones arrived. descriptor gets its names from strings, and init fills strings
 * through prepare and decrypt, so both are set before either method runs.
 */
package com.jetbrains.toolbox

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

object FlagPayloadSerializer : GeneratedSerializer<MarkFavoriteRequest> {

    override val descriptor: SerialDescriptor

    private
    val strings: Array<String>

    /**
     * The order must match element indices 0 and 1 as used by deserialize and the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(StringSerializer, BooleanSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: MarkFavoriteRequest) {
        val h: CompositeEncoder = encoder.beginStructure(descriptor)
        MarkFavoriteRequest.`Write$Self`(value, h, descriptor)
        h.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): MarkFavoriteRequest {
        // Only whether this is null matters. When it is non-null, a sequential read falls into the
        // loop below, reading index 0 also reads the boolean, and the loop stops right after the
        // boolean.
        val haveDefaults = ConfigReader.getDescriptors()
        var id: String? = null
        var favorite: Boolean = false
        // Bit 0 marks id as read and bit 1 marks favorite. Input with only the id gives 1, input
        // with both gives 3, and a sequential read sets 0x7fffffff.
        var bitMask0 = 0
        val ha: CompositeDecoder = decoder.beginStructure(descriptor)
        run {
            if (ha.decodeSequentially()) {
                id = ha.decodeStringElement(descriptor, 0)
                favorite = ha.decodeBooleanElement(descriptor, 1)
                bitMask0 = 0x7fffffff
                if (haveDefaults == null) return@run
            }
            done@ while (true) {
                // An index of -1 means no elements remain; any index above 1 is rejected.
                when (val decodeElementIndex = ha.decodeElementIndex(descriptor)) {
                    -1 -> break@done
                    0 -> {
                        id = ha.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                        if (haveDefaults == null) continue@done
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
                // This line is reached from index 1, and also from index 0 when haveDefaults is
                // non-null.
                favorite = ha.decodeBooleanElement(descriptor, 1)
                bitMask0 = bitMask0 or 2
                if (haveDefaults != null) break@done
            }
        }
        ha.endStructure(descriptor)
        // The mask lets the constructor tell which fields came from the input.
        return MarkFavoriteRequest(bitMask0, id, favorite, null)
    }

    private
    fun unmask(c: Char): Char {
        return (c.code xor 0x1d).toChar()
    }

    private
    /**
     * Only a one-character string goes through unmask; longer strings pass through unchanged.
     */
    fun prepare(str: String): CharArray {
        val cArr = str.toCharArray()
        if (cArr.size >= 2) {
            return cArr
        }
        cArr[0] = unmask(cArr[0])
        return cArr
    }

    // Decodes an obfuscated string with the given key
    private
    fun decrypt(key: Int, chars: CharArray): String {
        var mask: Int
        for (i in chars.indices) {
            // The mask repeats every 7 positions. With key 22, positions 0 and 7 both XOR the char
            // with 22 xor 66 = 84.
            mask = when (i % 7) {
                0 -> 66
                1 -> 114
                2 -> 5
                3 -> 5
                4 -> 96
                5 -> 4
                else -> 29
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // Unpacks the string table from two packed sources; each piece is prefixed by its length
        val table = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var pieceLength = 21
        var index = -1
        var key = 22
        var lastSource = false
        while (true) {
            // Because index starts at -1, the first increment lands on 0; later increments step
            // past the length char.
            index++
            val piece = packed.substring(index, index + pieceLength)
            table[count++] = decrypt(key, prepare(piece))
            index += pieceLength
            // The char after each piece holds the next piece's length as its char code.
            if (index < packedLength) {
                pieceLength = packed[index].code
                continue
            }
            if (lastSource) break
            // The second source starts with a piece length of 5 and key 49; lastSource ends the
            // loop once it runs out.
            packed = ""
            packedLength = packed.length
            pieceLength = 5
            index = -1
            key = 49
            lastSource = true
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
        // The serial name comes from strings[0] with two elements. false marks each element as
        // required, and the order of the addElement calls fixes indices 0 and 1.
        val g = PluginGeneratedSerialDescriptor(strings[0], this, 2)
        g.addElement(strings[1], false)
        g.addElement(strings[2], false)
        descriptor = g
    }
}
