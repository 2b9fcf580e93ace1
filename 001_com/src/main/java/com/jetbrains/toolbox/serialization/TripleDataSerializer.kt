/*
 * Reads and writes TripleData as a structure of three strings. serialize opens a structure, hands
 * field writing to TripleData.write and then closes the structure. deserialize gathers name, url
 * and summary along with a bitmask of the elements it saw, and passes both to TripleData's mask
 * constructor. Whether AppDescriptor.getKey() returns null decides how the decoded element indices
 * are handled. The descriptor's serial names come from a string table that is built before init
 * runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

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
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN,
)
object TripleDataSerializer : GeneratedSerializer<TripleData> {
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: TripleData) {
        val desc = descriptor
        val hb = encoder.beginStructure(desc)

        TripleData.write(self = value, output = hb, serialDesc = desc)
        hb.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TripleData {
        // The key is only checked for null here, and that check chooses between the two decoding
        // paths below.
        val key = AppDescriptor.getKey()
        var seen0 = 0
        var name: String? = null
        var url: String? = null
        var summary: String? = null
        val desc = descriptor
        val hc = decoder.beginStructure(desc)

        var done = false
        // In sequential mode all three elements are read in order and the mask is set to
        // 0x7fffffff. done becomes true only when the key is non-null, so with a null key the
        // indexed loop still runs afterward.
        if (hc.decodeSequentially()) {
            name = hc.decodeStringElement(desc, 0)
            url = hc.decodeStringElement(desc, 1)
            summary = hc.decodeStringElement(desc, 2)
            seen0 = 0x7fffffff
            done = key != null
        }
        if (!done) {
            // without a key, a decoded element also decodes all elements after it and ends the loop
            loop@ while (true) {
                // An index of -1 ends the structure, and any index above 2 throws
                // UnknownFieldException.
                val index = hc.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0, 1, 2 -> Unit
                    else -> throw UnknownFieldException(index)
                }
                // With a non-null key, each index reads only its own element (0 name, 1 url, 2
                // summary) and then asks for the next index.
                if (index == 0) {
                    name = hc.decodeStringElement(desc, 0)
                    seen0 = seen0 or 0x00000001
                    if (key != null) continue@loop
                }
                // With a null key, index 0 falls through to read url and summary too, and index 1
                // also reads summary. For example, index 1 leaves seen0 at 0x6 before the break.
                if (index <= 1) {
                    url = hc.decodeStringElement(desc, 1)
                    seen0 = seen0 or 0x00000002
                    if (key != null) continue@loop
                }
                summary = hc.decodeStringElement(desc, 2)
                seen0 = seen0 or 0x00000004
                if (key == null) break@loop
            }
        }

        hc.endStructure(descriptor)
        // Bits 0x1, 0x2 and 0x4 of seen0 stand for name, url and summary respectively.
        return TripleData(
            seen1 = seen0,
            name = name,
            url = url,
            summary = summary,
            serializationConstructorMarker = null,
        )
    }

    /**
     * One StringSerializer per element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer)

    init {
        // Entry 6 gives the serial name and entries 0, 3 and 4 name the elements. The second and
        // third elements are marked optional.
        descriptor = PluginGeneratedSerialDescriptor(strings[6], this, 3).apply {
            addElement(strings[0], false)
            addElement(strings[3], true)
            addElement(strings[4], true)
        }
    }

    // Unpacks length-prefixed, XOR-encoded chunks into the string table
    private fun decodeStrings(): Array<String> {
        // The table has seven slots, filled in order by chunks from both blobs.
        val result = Array(7) { "" }
        var count = 0
        for ((blob, firstLength, key) in arrayOf(Triple("", 2, 121), Triple("", 5, 67))) {
            var offset = 0
            var length = firstLength
            while (true) {
                result[count++] = decode(key, toChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
        }
        return result
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk gets this extra XOR before the positional decode.
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 positions. For example, position 0 with key 121 XORs each
            // char with 121 xor 40 = 81.
            val mask = when (index % 7) {
                0 -> 40
                1 -> 125
                2 -> 92
                3 -> 122
                4 -> 80
                5 -> 72
                else -> 84
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
