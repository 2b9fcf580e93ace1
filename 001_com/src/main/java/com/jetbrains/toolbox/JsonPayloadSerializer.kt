/*
 * Converts SetDefaultOpenItem to and from a structure with two elements: a string at index 0 and a
 * JsonObject at index 1. serialize places the companion write between beginStructure and
 * endStructure. deserialize reads the elements into locals and tracks which ones arrived in a
 * bitmask that goes to the constructor together with the values. init builds the descriptor from a
 * table that decodeStrings fills while the object initializes, so strings must be declared before
 * init.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object JsonPayloadSerializer : GeneratedSerializer<SetDefaultOpenItem> {
    override fun serialize(encoder: Encoder, obj: SetDefaultOpenItem) {
        val output  = encoder.beginStructure(descriptor)
        SetDefaultOpenItem.write(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): SetDefaultOpenItem {
        // Bit 0x1 marks the string and bit 0x2 marks the payload. For example, input that has only
        // the string leaves seen1 at 1.
        var seen1 = 0
        var text : String? = null
        var payload : JsonObject? = null
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            text = input.decodeStringElement(descriptor, 0)
            // The JsonObject element is decoded through JsonObjectSerializer and not read as a
            // primitive.
            payload = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer)
            // Sequential mode guarantees both elements in index order, so all bits are set at
            // once.
            seen1 = Int.MAX_VALUE
        } else {
            loop@ while (true) { val index = input.decodeElementIndex(descriptor)
                 when (index) { -1 -> { break@loop }
                     0 -> { text = input.decodeStringElement(descriptor, 0)
                         seen1 = seen1 or 0x1
                         continue@loop }
                     // If index 1 repeats, the payload decoded earlier is passed back as the
                     // previous value. The bit is simply ORed again, and a -1 index ends the loop.
                     1 -> { payload = input.decodeSerializableElement(descriptor, 1, JsonObjectSerializer, payload)
                         seen1 = seen1 or 0x2
                         continue@loop }
                     else -> throw UnknownFieldException(index) } }
        }
        input.endStructure(descriptor)
        return SetDefaultOpenItem(
            seen1,
            text,
            payload,
            null
        )
    }

    override val descriptor : SerialDescriptor

    private val strings : Array<String> = decodeStrings()

    init {
        // The serial name is strings[3], and the descriptor declares two elements. strings[2]
        // becomes element 0 and strings[0] becomes element 1, because indices follow the order of
        // the addElement calls.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 2)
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
        descriptor = generatedDescriptor
    }
    
    /**
     * The positions match the element indices, so the JsonObject serializer must stay second.
     */
    override fun childSerializers() : Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            JsonObjectSerializer
        )
    }

    override fun typeParametersSerializers() : Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    // Unpacks the length-prefixed, XOR-masked string table
    private fun decodeStrings() : Array<String> {
        val decoded = Array(6) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var entryLength = 4
        var key = 115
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
            // When the first block runs out, the loop switches to a second block with its own
            // starting length of 5 and key of 7. lastBlock makes the loop stop after that second
            // block is used up.
            packed = ""
            length = packed.length
            entryLength = 5
            key = 7
            offset = -1
            lastBlock = true
        }
        return decoded
    }

    private fun prepare(s : String) : CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        return chars
    }

    private fun decode(key : Int, chars : CharArray) : String {
        for (i in chars.indices) {
            // Character i is XORed with key xor mask, where the mask cycles through these seven
            // values by i % 7. For example, index 9 uses the mask of index 2.
            val mask = when (i % 7) {
                0 -> 98
                1 -> 45
                2 -> 112
                3 -> 22
                4 -> 20
                5 -> 33
                else -> 61
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
