/*
 * Serializes ActionType as a plain enum ordinal against a descriptor whose names come from a
 * private string table. The init block unpacks that table and then builds the descriptor, so both
 * exist before any serialize or deserialize call. Encoding writes value.ordinal and decoding
 * indexes ActionType.values() with the decoded index, so the descriptor's element order and the
 * enum constant order must agree.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = "", imports = []),
    level = DeprecationLevel.HIDDEN
)
object EnumValueSerializer : GeneratedSerializer<ActionType> {

    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    // Unpacks the string table: each entry is prefixed by its length.
    init {
        val table = arrayOfNulls<String>(8)
        var count = 0
        var packed = ""
        var packedLength = packed.length
        // The first entry's length is this starting value, and each later entry's length is the
        // code of the character just before it: with chunk 7 the first entry spans offsets 0 to 6
        // and offset 7 sizes the next.
        var chunk = 7
        var offset = -1
        var key = 46
        var secondPart = false
        while (true) {
            offset++
            table[count++] = decode(key, prepare(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < packedLength) {
                chunk = packed[offset].code
                continue
            }
            if (secondPart) {
                break
            }
            packed = ""
            packedLength = packed.length
            chunk = 7
            offset = -1
            key = 36
            // The flag lets the loop read a second packed text with its own key and then stop.
            secondPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // Four elements are added, and their order is the index order that encodeEnum and
        // decodeEnum use.
        val h = EnumDescriptor(strings[2], 4)
        h.addElement(strings[0], false)
        h.addElement(strings[7], false)
        h.addElement(strings[4], false)
        h.addElement(strings[5], false)
        descriptor = h
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

    override fun serialize(encoder: Encoder, value: ActionType) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): ActionType {
        return ActionType.values()[decoder.decodeEnum(descriptor)]
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-character entry gets this extra XOR before decode.
            chars[0] = (chars[0].code xor 0x60).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 123
                1 -> 51
                2 -> 124
                3 -> 68
                4 -> 1
                5 -> 109
                else -> 96
            }
            // For index 8 with key 46, 8 mod 7 is 1, so the mask is 51 and the character is XORed
            // with 46 xor 51 = 29.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
