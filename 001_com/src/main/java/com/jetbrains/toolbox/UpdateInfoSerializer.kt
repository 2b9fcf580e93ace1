/*
 * Converts AcceptLicenseAndInstallRequest to and from a structure of three string elements,
 * indexed 0 to 2. serialize delegates the element output to the companion write, placed inside
 * beginStructure and endStructure. deserialize collects the three strings and a bitmask of the
 * ones present, then passes them to the constructor. The descriptor's serial name and element
 * names come from a seven-entry table that decodeStrings fills when the object initializes, ahead
 * of init.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object UpdateInfoSerializer : GeneratedSerializer<AcceptLicenseAndInstallRequest> {
    override fun serialize(encoder: Encoder, obj: AcceptLicenseAndInstallRequest) {
        val output  = encoder.beginStructure(descriptor)
        AcceptLicenseAndInstallRequest.write(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AcceptLicenseAndInstallRequest {
        // Bits 0x1, 0x2 and 0x4 mark elements 0, 1 and 2. For example, input with only the first
        // and third strings leaves seen1 at 5.
        var seen1 = 0
        var first : String? = null
        var second : String? = null
        var third : String? = null
        val input = decoder.beginStructure(descriptor)
        // When the decoder reports sequential mode, all three strings arrive in index order. seen1
        // is then set to Int.MAX_VALUE.
        if (input.decodeSequentially()) {
            first = input.decodeStringElement(descriptor, 0)
            second = input.decodeStringElement(descriptor, 1)
            third = input.decodeStringElement(descriptor, 2)
            seen1 = Int.MAX_VALUE
        } else {
            // In keyed mode any order is accepted until -1 is returned. Repeats overwrite the
            // earlier value, and an index above 2 throws UnknownFieldException.
            loop@ while (true) { val index = input.decodeElementIndex(descriptor)
                 when (index) { -1 -> { break@loop }
                     0 -> { first = input.decodeStringElement(descriptor, 0)
                         seen1 = seen1 or 0x1
                         continue@loop }
                     1 -> { second = input.decodeStringElement(descriptor, 1)
                         seen1 = seen1 or 0x2
                         continue@loop }
                     2 -> { third = input.decodeStringElement(descriptor, 2)
                         seen1 = seen1 or 0x4
                         continue@loop }
                     else -> throw UnknownFieldException(index) } }
        }
        input.endStructure(descriptor)
        return AcceptLicenseAndInstallRequest(
            seen1,
            first,
            second,
            third,
            null
        )
    }

    override val descriptor : SerialDescriptor

    private val strings : Array<String> = decodeStrings()

    init {
        // The serial name is strings[3], with three elements. The addElement calls take
        // strings[2], strings[0] and strings[4] in that order, which fixes them as indices 0, 1
        // and 2.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 3)
        run {
            val elementName = strings[2]
            val isOptional = false
            generatedDescriptor.addElement(elementName, isOptional)
        }
        run {
            val elementName = strings[0]
            val isOptional = false
            generatedDescriptor.addElement(elementName, isOptional)
        }
        run {
            val elementName = strings[4]
            val isOptional = false
            generatedDescriptor.addElement(elementName, isOptional)
        }
        descriptor = generatedDescriptor
    }
    
    /**
     * There is one StringSerializer per element, listed in index order.
     */
    override fun childSerializers() : Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            StringSerializer
        )
    }

    override fun typeParametersSerializers() : Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // Unpacks the length-prefixed, XOR-masked string table
    private fun decodeStrings() : Array<String> {
        // The array size caps how many entries the two blocks may hold in total. Writing an eighth
        // entry would overrun it.
        val decoded = Array(7) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var entryLength = 5
        var key = 90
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
            // The second block starts again from offset -1, with length 5 and key 5. lastBlock
            // ends the loop once that block is used up.
            packed = ""
            length = packed.length
            entryLength = 5
            key = 5
            offset = -1
            lastBlock = true
        }
        return decoded
    }

    private fun prepare(s : String) : CharArray {
        val chars = s.toCharArray()
        // Only entries that are one character long get this extra XOR. Longer entries pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    private fun decode(key : Int, chars : CharArray) : String {
        for (i in chars.indices) {
            // The mask depends on i % 7, so the pattern repeats every seven characters. The value
            // applied is key xor mask, and the result is interned.
            val mask = when (i % 7) {
                0 -> 127
                1 -> 98
                2 -> 115
                3 -> 68
                4 -> 41
                5 -> 67
                else -> 89
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
