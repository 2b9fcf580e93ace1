/*
 * Converts NamedEntry to and from a two-element structure for kotlinx.serialization. The init
 * block fills an eight-entry string table and builds the descriptor from it: a serial name plus
 * two required elements, index 0 for the name and index 1 for the source. serialize opens a
 * structure and leaves the element writes to NamedEntry.write. deserialize reads the elements,
 * records in a bit mask which ones arrived, and passes that mask to NamedEntry's four-argument
 * constructor, which throws MissingFieldException for any absent field. childSerializers reports a
 * String serializer and a nullable sealed-class serializer over the thirteen ConfigReader
 * subclasses, in the same order as the descriptor's elements.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlin.reflect.KClass

/**
 * Auto generated serializer
 */
@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""))
object NamedEntrySerializer : GeneratedSerializer<NamedEntry> {
    /**
     * Filled only in init; the descriptor and the sealed-class serial names are read from it.
     */
    private val strings: Array<String>
    /**
     * Assigned at the end of init, after the table exists, because its serial name and element
     * names come from that table.
     */
    override val descriptor: SerialDescriptor

    /**
     * Uses the same chunk walk as NamedEntry's table: each later chunk length is the character
     * code after the previous chunk. It starts with length 4 and key 26, then switches once to a
     * second block with length 0x18 and key 30.
     */
    init {
        // Decodes the string table.
        val result = arrayOfNulls<String>(8)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 4
        var offset = -1
        var key = 26
        var lastBlock = false
        while (true) {
            offset++
            result[count++] = decodeString(key, decodeChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 0x18
            offset = -1
            key = 30
            lastBlock = true
        }
        strings = result as Array<String>
        // Declares two elements; this count must match the addElement calls below and the indices
        // used in deserialize and write.
        val serialDesc = PluginGeneratedSerialDescriptor(strings[6], this, 2)
        // Passing false marks the element as not optional, so formats treat both fields as
        // required.
        serialDesc.addElement(strings[3], false)
        serialDesc.addElement(strings[0], false)
        descriptor = serialDesc
    }

    override fun serialize(output: Encoder, value: NamedEntry) {
        val serialDesc: SerialDescriptor = descriptor
        // The CompositeEncoder from beginStructure must be closed with endStructure after write
        // finishes, or the format may leave the object unterminated.
        val d: CompositeEncoder = output.beginStructure(serialDesc)
        NamedEntry.write(value, d, serialDesc)
        d.endStructure(serialDesc)
    }

    override fun deserialize(input: Decoder): NamedEntry {
        val serialDesc: SerialDescriptor = descriptor
        var bitMask0 = 0
        var name: String? = null
        var source: ConfigReader? = null
        val composite: CompositeDecoder = input.beginStructure(serialDesc)
        // When the format promises every element in index order, both are read directly without
        // asking for indices.
        if (composite.decodeSequentially()) {
            name = composite.decodeStringElement(serialDesc, 0)
            source = composite.decodeNullableSerializableElement(
                serialDesc, 1,
                SealedClassSerializer(
                    strings[7], ConfigReader::class,
                    arrayOf<KClass<out ConfigReader>>(
                        FirstConfigReader::class, SecondConfigReader::class, ThirdConfigReader::class,
                        FourthConfigReader::class, FifthConfigReader::class, SixthConfigReader::class,
                        SeventhConfigReader::class, EighthConfigReader::class, NinthConfigReader::class,
                        TenthConfigReader::class, EleventhConfigReader::class, TwelfthConfigReader::class,
                        ThirteenthConfigReader::class
                    ),
                    arrayOf<KSerializer<out ConfigReader>>(
                        FirstConfigReaderSerializer, SecondConfigReaderSerializer, ThirdConfigReaderSerializer,
                        FourthConfigReaderSerializer, FifthConfigReaderSerializer, SixthConfigReaderSerializer,
                        SeventhConfigReaderSerializer, EighthConfigReaderSerializer, NinthConfigReaderSerializer,
                        TenthConfigReaderSerializer, EleventhConfigReaderSerializer, TwelfthConfigReaderSerializer,
                        ThirteenthConfigReaderSerializer
                    )
                )
            )
            // Setting every bit makes both presence checks in NamedEntry's constructor pass.
            bitMask0 = Int.MAX_VALUE
        } else {
            while (true) {
                // Otherwise the format reports element indices one at a time in any order; -1 ends
                // the loop and any index other than 0 or 1 raises UnknownFieldException.
                when (val index = composite.decodeElementIndex(serialDesc)) {
                    -1 -> break
                    0 -> {
                        name = composite.decodeStringElement(serialDesc, 0)
                        // A repeated name element overwrites the earlier value and sets the same
                        // bit again.
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        // Passes the source decoded so far as the previous value, so a repeated
                        // source element can be decoded against the earlier one.
                        source = composite.decodeNullableSerializableElement(
                            serialDesc, 1,
                            SealedClassSerializer(
                                strings[4], ConfigReader::class,
                                arrayOf<KClass<out ConfigReader>>(
                                    FirstConfigReader::class, SecondConfigReader::class, ThirdConfigReader::class,
                                    FourthConfigReader::class, FifthConfigReader::class, SixthConfigReader::class,
                                    SeventhConfigReader::class, EighthConfigReader::class, NinthConfigReader::class,
                                    TenthConfigReader::class, EleventhConfigReader::class, TwelfthConfigReader::class,
                                    ThirteenthConfigReader::class
                                ),
                                arrayOf<KSerializer<out ConfigReader>>(
                                    FirstConfigReaderSerializer, SecondConfigReaderSerializer,
                                    ThirdConfigReaderSerializer, FourthConfigReaderSerializer,
                                    FifthConfigReaderSerializer, SixthConfigReaderSerializer,
                                    SeventhConfigReaderSerializer, EighthConfigReaderSerializer,
                                    NinthConfigReaderSerializer, TenthConfigReaderSerializer,
                                    EleventhConfigReaderSerializer, TwelfthConfigReaderSerializer,
                                    ThirteenthConfigReaderSerializer
                                )
                            ),
                            source
                        )
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before construction, so a missing field is only reported by the
        // constructor; input holding only a name gives mask 1 and fails on the source check.
        composite.endStructure(serialDesc)
        return NamedEntry(bitMask0, name, source, null)
    }

    /**
     * Order matches the element indices: index 0 is a plain String and index 1 is the nullable
     * sealed-class serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            SealedClassSerializer(
                strings[4], ConfigReader::class,
                arrayOf<KClass<out ConfigReader>>(
                    FirstConfigReader::class, SecondConfigReader::class, ThirdConfigReader::class,
                    FourthConfigReader::class, FifthConfigReader::class, SixthConfigReader::class,
                    SeventhConfigReader::class, EighthConfigReader::class, NinthConfigReader::class,
                    TenthConfigReader::class, EleventhConfigReader::class, TwelfthConfigReader::class,
                    ThirteenthConfigReader::class
                ),
                arrayOf<KSerializer<out ConfigReader>>(
                    FirstConfigReaderSerializer, SecondConfigReaderSerializer, ThirdConfigReaderSerializer,
                    FourthConfigReaderSerializer, FifthConfigReaderSerializer, SixthConfigReaderSerializer,
                    SeventhConfigReaderSerializer, EighthConfigReaderSerializer, NinthConfigReaderSerializer,
                    TenthConfigReaderSerializer, EleventhConfigReaderSerializer, TwelfthConfigReaderSerializer,
                    ThirteenthConfigReaderSerializer
                )
            ).nullable
        )
    }

    private fun decodeChars(str: String): CharArray {
        val data = str.toCharArray()
        if (data.size < 2) {
            // Only a one-character chunk is xored with 0x74 before decodeString.
            data[0] = (data[0].code xor 0x74).toChar()
        }
        return data
    }

    private fun decodeString(key: Int, data: CharArray): String {
        for (index in data.indices) {
            // With the first key, 26, index 0 uses 26 xor 26 = 0, so the first character of each
            // chunk in that block is left unchanged; the masks repeat every 7 characters.
            val mask = when (index % 7) {
                0 -> 26
                1 -> 110
                2 -> 14
                3 -> 52
                4 -> 21
                5 -> 92
                else -> 116
            }
            data[index] = (data[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(data).intern()
    }
}
