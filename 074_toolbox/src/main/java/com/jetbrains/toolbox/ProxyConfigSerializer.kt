/*
 * Converts ProgressInfo values to and from any kotlinx.serialization format as a structure of ten
 * indexed elements, and the element of index 9 is a list of nested ProgressInfo values.
 * deserialize reads elements either in fixed order or by asking the decoder for each index, then
 * builds the object from the locals plus a bitmask of the indices it read. serialize hands writing
 * to ProgressInfo.writeSelf. The descriptor's serial names come from a string table that is built
 * by unmasking character chunks when the object is initialised.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ProxyConfigSerializer : GeneratedSerializer<ProgressInfo> {
    override fun deserialize(decoder: Decoder): ProgressInfo {
        val descriptor = descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit 2^i is set once element index i has been read and is passed to the ProgressInfo
        // constructor, so element 5 sets 32 and reading all ten gives 1023.
        var seenMask = 0
        var firstText: String? = null
        var textPair: TextPair? = null
        var firstLong = 0L
        var secondLong = 0L
        var thirdLong = 0L
        var progressState: ProgressState? = null
        var firstFlag = false
        var secondFlag = false
        var secondText: String? = null
        var children: List<ProgressInfo>? = null
        // When the format promises every element in index order, all ten are read straight through
        // with no index lookups.
        if (compositeDecoder.decodeSequentially()) {
            firstText = compositeDecoder.decodeStringElement(descriptor, 0)
            textPair = compositeDecoder.decodeSerializableElement(descriptor, 1, TextPairSerializer)
            firstLong = compositeDecoder.decodeLongElement(descriptor, 2)
            secondLong = compositeDecoder.decodeLongElement(descriptor, 3)
            thirdLong = compositeDecoder.decodeLongElement(descriptor, 4)
            progressState =
                compositeDecoder.decodeSerializableElement(descriptor, 5, EnumSerializer(stringTable[8], ProgressState.values()))
            firstFlag = compositeDecoder.decodeBooleanElement(descriptor, 6)
            secondFlag = compositeDecoder.decodeBooleanElement(descriptor, 7)
            secondText = compositeDecoder.decodeStringElement(descriptor, 8)
            children = compositeDecoder.decodeSerializableElement(descriptor, 9, ListSerializer(this))
            // Every bit is set, which marks all ten elements as read.
            seenMask = Int.MAX_VALUE
        } else {
            var reading = true
            while (reading) {
                // The decoder reports which element comes next in any order, and -1
                // (CompositeDecoder.DECODE_DONE) ends the loop.
                when (val decodeElementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> reading = false
                    0 -> {
                        firstText = compositeDecoder.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        // The value read so far is passed as the previous value, so a repeated
                        // element reaches the serializer together with its earlier value.
                        textPair = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            1,
                            TextPairSerializer,
                            textPair
                        )
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        firstLong = compositeDecoder.decodeLongElement(descriptor, 2)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        secondLong = compositeDecoder.decodeLongElement(descriptor, 3)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        thirdLong = compositeDecoder.decodeLongElement(descriptor, 4)
                        seenMask = seenMask or 16
                    }
                    5 -> {
                        progressState = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            5,
                            EnumSerializer(stringTable[14], ProgressState.values()),
                            progressState
                        )
                        seenMask = seenMask or 32
                    }
                    6 -> {
                        firstFlag = compositeDecoder.decodeBooleanElement(descriptor, 6)
                        seenMask = seenMask or 64
                    }
                    7 -> {
                        secondFlag = compositeDecoder.decodeBooleanElement(descriptor, 7)
                        seenMask = seenMask or 128
                    }
                    8 -> {
                        secondText = compositeDecoder.decodeStringElement(descriptor, 8)
                        seenMask = seenMask or 256
                    }
                    9 -> {
                        children = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            9,
                            ListSerializer(this),
                            children
                        )
                        seenMask = seenMask or 512
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        // The structure must be closed only after the last element is read and before the result
        // is built.
        compositeDecoder.endStructure(descriptor)
        return ProgressInfo(
            seenMask, firstText, textPair, firstLong, secondLong, thirdLong,
            progressState, firstFlag, secondFlag, secondText, children, null
        )
    }

    override fun serialize(encoder: Encoder, progressInfo: ProgressInfo) {
        val descriptor = descriptor
        val beginStructure = encoder.beginStructure(descriptor)
        // Element writing is delegated to ProgressInfo, between the matching begin and end of the
        // structure.
        ProgressInfo.writeSelf(progressInfo, beginStructure, descriptor)
        beginStructure.endStructure(descriptor)
    }

    /**
     * Entry i is the serializer for element index i, so this order must match both deserialize and
     * the descriptor. ListSerializer(this) makes the children element recursive.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            TextPairSerializer,
            Long.serializer(),
            Long.serializer(),
            Long.serializer(),
            EnumSerializer(stringTable[14], ProgressState.values()),
            Boolean.serializer(),
            Boolean.serializer(),
            String.serializer(),
            ListSerializer(this)
        )
    }

    // Serial names are stored encoded and must be decoded before the descriptor is built.
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = buildStringTable() as Array<String>

    /**
     * Kotlin runs object property initialisers in textual order, so stringTable must stay declared
     * above this line or the lookups here would find it uninitialised.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(stringTable[9], this, 10).apply {
        // Each addElement call in turn takes the next index from 0 to 9, and false marks the
        // element as not optional, so reordering these calls would mismatch names with the indices
        // used above.
        addElement(stringTable[4], false)
        addElement(stringTable[10], false)
        addElement(stringTable[15], false)
        addElement(stringTable[1], false)
        addElement(stringTable[7], false)
        addElement(stringTable[2], false)
        addElement(stringTable[0], false)
        addElement(stringTable[5], false)
        addElement(stringTable[11], false)
        addElement(stringTable[6], false)
    }

    private fun buildStringTable(): Array<String?> {
        val table = arrayOfNulls<String>(16)
        // The first call fills slots from 0 and returns the next free slot, and the second call
        // continues filling from that slot.
        val count = decodeChunks("", '\u0016'.code, 93, table, 0)
        decodeChunks("", '1'.code, 64, table, count)
        return table
    }

    /**
     * Reads length-prefixed chunks: the first chunk is firstLength chars long starting at 0, and
     * after each chunk one char gives the next chunk's length. With firstLength 3, the first chunk
     * covers chars 0 to 2, char 3 holds the next length, and the next chunk starts at 4.
     */
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var index = start
        var chunkLength = firstLength
        var position = -1
        while (true) {
            // This skips the length char, or moves from -1 to 0 on the first pass.
            position++
            table[index++] = unmask(key, chunkChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) {
                // Returns the slot after the last string stored.
                return index
            }
            // Every further chunk is preceded by a char holding its length.
            chunkLength = encoded[position].code
        }
    }

    private fun chunkChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets an extra XOR with 0x2f before the common unmasking.
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles with period 7 over the char positions, so index 8 uses the same mask
            // as index 1, 81.
            val mask = when (index % 7) {
                0 -> 119
                1 -> 81
                2 -> 117
                3 -> 103
                4 -> 120
                5 -> 20
                else -> 47
            }
            // Each char is XORed with the key combined with that position's mask.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal names share one String instance.
        return String(chars).intern()
    }
}
