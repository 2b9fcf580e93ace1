/*
 * Converts AcceptUntrustedCertificateRequest to and from a structure with two elements: a string
 * at index 0 and a boolean at index 1. serialize passes the element writing to the class's
 * companion write, placed between beginStructure and endStructure. deserialize reads the elements
 * and records which ones arrived in a bitmask that it hands to the class constructor. init builds
 * the descriptor from entries of a string table. decodeStrings fills that table when the object is
 * initialized, so strings must stay declared above init.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object FlaggedValueSerializer : GeneratedSerializer<AcceptUntrustedCertificateRequest> {
    override fun serialize(encoder: Encoder, obj: AcceptUntrustedCertificateRequest) {
        val output  = encoder.beginStructure(descriptor)
        AcceptUntrustedCertificateRequest.write(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AcceptUntrustedCertificateRequest {
        // Bit 0x1 marks element 0 and bit 0x2 marks element 1. For example, input that carries
        // only the boolean leaves seen1 at 2.
        var seen1 = 0
        var text : String? = null
        var flag = false
        val input = decoder.beginStructure(descriptor)
        // In sequential mode the decoder supplies every element in index order. Each element is
        // read once, and seen1 becomes Int.MAX_VALUE, so every bit is set.
        if (input.decodeSequentially()) {
            text = input.decodeStringElement(descriptor, 0)
            flag = input.decodeBooleanElement(descriptor, 1)
            seen1 = Int.MAX_VALUE
        } else {
            // Otherwise elements may come in any order until decodeElementIndex returns -1. A
            // repeated index overwrites the earlier value and sets the same bit again. Any index
            // other than 0 or 1 throws UnknownFieldException.
            loop@ while (true) { val index = input.decodeElementIndex(descriptor)
                 when (index) { -1 -> { break@loop }
                     0 -> { text = input.decodeStringElement(descriptor, 0)
                         seen1 = seen1 or 0x1
                         continue@loop }
                     1 -> { flag = input.decodeBooleanElement(descriptor, 1)
                         seen1 = seen1 or 0x2
                         continue@loop }
                     else -> throw UnknownFieldException(index) } }
        }
        input.endStructure(descriptor)
        return AcceptUntrustedCertificateRequest(
            seen1,
            text,
            flag,
            null
        )
    }

    override val descriptor : SerialDescriptor

    private val strings : Array<String> = decodeStrings()

    init {
        // The serial name comes from strings[5], and the descriptor expects two elements. Elements
        // get their indices in the order they are added, so the first run block defines index 0
        // and the second defines index 1. This matches the decode calls and childSerializers.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[5], this, 2)
        run {
            val elementName = strings[0]
            val isOptional = false
            generatedDescriptor.addElement(elementName, isOptional)
        }
        run {
            val elementName = strings[2]
            val isOptional = false
            generatedDescriptor.addElement(elementName, isOptional)
        }
        descriptor = generatedDescriptor
    }
    
    /**
     * The order must match the element indices: the string serializer for index 0, then the
     * boolean serializer for index 1.
     */
    override fun childSerializers() : Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            BooleanSerializer
        )
    }

    override fun typeParametersSerializers() : Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // Unpacks the length-prefixed, XOR-masked string table
    private fun decodeStrings() : Array<String> {
        // Each pass first moves offset forward by one and reads entryLength characters from there.
        // The character right after that entry gives the next entry's length. For example, with
        // entryLength 2, offset goes from -1 to 0, characters 0 and 1 are read, and the character
        // at 2 sets the next length.
        val decoded = Array(6) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var entryLength = 2
        var key = 34
        var offset = -1
        var lastBlock = false
        while (true) {
            offset++
            decoded[count++] = decode(key, prepare(packed.substring(offset, offset + entryLength)))
            offset += entryLength
            if (offset < length) {
                entryLength = packed[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            packed = ""
            length = packed.length
            entryLength = 7
            key = 87
            offset = -1
            lastBlock = true
        }
        return decoded
    }

    private fun prepare(s : String) : CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7a).toChar()
        }
        return chars
    }

    private fun decode(key : Int, chars : CharArray) : String {
        for (i in chars.indices) {
            // The mask cycles through seven values by position, so position 8 reuses the mask of
            // position 1. Each character is XORed with key xor mask, and the resulting string is
            // interned.
            val mask = when (i % 7) {
                0 -> 41
                1 -> 68
                2 -> 66
                3 -> 7
                4 -> 95
                5 -> 99
                else -> 122
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
