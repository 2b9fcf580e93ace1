/*
 * Defines a serializable release record with timing, size, a ProgressMode stage, two flags, a
 * description and nested child releases, plus a static write that encodes it element by element.
 * The companion fills a string array once, when the class loads. decodeStrings slices chunks from
 * a data string and passes each through toChars and then decode. write takes entry 25 of that
 * array as the enum name for stage. children are written with ReleaseInfoSerializer, so nested
 * releases are encoded the same way at every depth.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.EnumSerializer
import kotlin.jvm.JvmStatic

@Serializable
data class ReleaseInfo (
    val name: String,
    val version: KeyValuePair,
    val startTime: Long,
    val endTime: Long,
    val downloadSize: Long,
    val stage: ProgressMode,
    val enabled: Boolean,
    val required: Boolean,
    val description: String,
    val children: List<ReleaseInfo>
) : EncodableBase() {

    companion object {

        // Obfuscated string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        // Writes the parent's fields first, then this class's fields in declaration order.
        @JvmStatic
        fun write(value: ReleaseInfo, output: CompositeEncoder, descriptor: SerialDescriptor) {
            EncodableBase.writeSelf(value, output, descriptor);
            output.encodeStringElement(descriptor, 0, value.name)
            output.encodeSerializableElement(descriptor, 1, KeyValuePairSerializer, value.version)
            output.encodeLongElement(descriptor, 2, value.startTime)
            output.encodeLongElement(descriptor, 3, value.endTime)
            output.encodeLongElement(descriptor, 4, value.downloadSize)
            // The stage serializer is built on every call from strings entry 25 and all
            // ProgressMode values.
            output.encodeSerializableElement(descriptor, 5, EnumSerializer(strings[25], ProgressMode.values()), value.stage)
            output.encodeBooleanElement(descriptor, 6, value.enabled)
            output.encodeBooleanElement(descriptor, 7, value.required)
            output.encodeStringElement(descriptor, 8, value.description)
            output.encodeSerializableElement(descriptor, 9, ArrayListSerializer(ReleaseInfoSerializer), value.children)
        }

        // Reads length-prefixed chunks from two encoded blocks, each block with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There is room for 29 entries, and count advances once for each chunk taken.
            val result = arrayOfNulls<String>(29)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 8
            var pos = -1
            var key = 6
            var secondBlock = false
            while (true) {
                // pos sits on the length char before each chunk. Starting it at -1 makes the first
                // chunk begin at 0 and use the preset length: 8 in the first block, 10 in the
                // second.
                pos++
                val piece = data.substring(pos, pos + chunk)
                result[count++] = decode(key, toChars(piece))
                pos += chunk
                if (pos < length) {
                    // The char after a chunk gives the next chunk's length as its code. For
                    // example, a char with code 5 means the next five chars form one piece.
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // When the first block runs out, the state resets for the second block with its
                // own starting length and key. The secondBlock flag ends the loop once that block
                // is done.
                data = ""
                length = data.length
                chunk = 10
                pos = -1
                key = 112
                secondBlock = true
            }
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char piece gets an extra xor with 0x54 before decode applies its mask.
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is xored with key xor a mask chosen by index mod 7, so the masks
                // repeat every seven chars. For example, index 8 gives 8 mod 7 = 1, which selects
                // mask 67.
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 67
                    2 -> 56
                    3 -> 67
                    4 -> 71
                    5 -> 108
                    else -> 84
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal results share one String instance.
            return String(chars).intern()
        }
    }
}
