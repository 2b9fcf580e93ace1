/*
 * Holds a name together with an optional ConfigReader source and turns it into JSON through
 * NamedEntrySerializer. NamedEntrySerializer.deserialize builds instances through the
 * four-argument constructor, passing a bit mask of the fields it read.
 * NamedEntrySerializer.serialize calls the companion's write to emit the two elements in index
 * order. A string table, filled once in the companion's init block, supplies the exception
 * messages, the toString pieces and the serial name given to the polymorphic ConfigReader
 * serializer.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.reflect.KClass

@Serializable(with = NamedEntrySerializer::class)
class NamedEntry {
    val name: String
    /**
     * May be null; write encodes a null source as a null element rather than leaving the element
     * out.
     */
    private val source: ConfigReader?

    constructor(name: String, source: ConfigReader?) {
        this.name = name
        this.source = source
    }

    /**
     * Called by NamedEntrySerializer.deserialize: bit 1 of seen1 marks name as read and bit 2
     * marks source. Both fields are required even though source may be null, so a mask of 1 (name
     * only) fails at the second check. Int.MAX_VALUE from sequential decoding passes both checks.
     */
    @Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""))
    constructor(
        seen1: Int,
        name: String?,
        source: ConfigReader?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[1])
        }
        // Bit 1 is set only after decodeStringElement assigned name, so the cast sees a decoded
        // string.
        this.name = name as String
        if ((seen1 and 2) == 0) {
            throw MissingFieldException(strings[4])
        }
        this.source = source
    }

    fun toJson(): String {
        return JsonSupport.json().encodeToString(serializer(), this)
    }

    override fun toString(): String {
        // StringBuilder.append prints a null source as "null", so entries without a source still
        // produce text.
        return StringBuilder().append(strings[2]).append(name).append(strings[8]).append(source).append("").toString()
    }

    override fun hashCode(): Int {
        // Combines 31 times the name hash with the source hash, using 0 for a null source, so it
        // agrees with equals, which compares both fields.
        return name.hashCode() * 31 + (source?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        // Same instance returns true at once; otherwise both name and source must be equal.
        if (this !== other) {
            if (other is NamedEntry) {
                if (name == other.name && source == other.source) {
                    return true
                }
            }
            return false
        }
        return true
    }

    companion object {
        private val strings: Array<String>

        /**
         * Fills the nine-entry table by walking chunks, where each chunk's length is the character
         * code just after the previous chunk. A chunk is unmasked by decodeChars and then
         * decodeString. When the first block runs out, a second block is processed with its own
         * starting length and key, and then the loop stops.
         */
        init {
            // Decodes the string table.
            val result = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var offset = -1
            var key = 25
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
                chunkLength = 10
                offset = -1
                key = 10
                lastBlock = true
            }
            strings = result as Array<String>
        }

        /**
         * Runs between beginStructure and endStructure in NamedEntrySerializer.serialize. Element
         * 0 is the name and element 1 the source, which goes through a sealed-class serializer
         * that pairs each of the thirteen ConfigReader subclasses with its own serializer, in
         * matching array order.
         */
        @JvmStatic
        fun write(self: NamedEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.name)
            output.encodeNullableSerializableElement(
                serialDesc, 1,
                SealedClassSerializer(
                    strings[3], ConfigReader::class,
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
                ),
                self.source
            )
        }

        private fun decodeChars(str: String): CharArray {
            val data = str.toCharArray()
            // Only a one-character chunk gets the extra xor with 0x55; longer chunks pass
            // unchanged to decodeString.
            if (data.size < 2) {
                data[0] = (data[0].code xor 0x55).toChar()
            }
            return data
        }

        private fun decodeString(key: Int, data: CharArray): String {
            for (index in data.indices) {
                // The mask repeats every 7 characters and each character is xored with key xor
                // mask; at index 8 (8 % 7 = 1) with key 25 that is 25 xor 64 = 89.
                val mask = when (index % 7) {
                    0 -> 16
                    1 -> 64
                    2 -> 82
                    3 -> 7
                    4 -> 79
                    5 -> 10
                    else -> 85
                }
                data[index] = (data[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(data).intern()
        }
    }
}
