/*
 * Converts ServerEntry to and from kotlinx.serialization as a four-element structure. Indices 0 to
 * 2 are strings, and index 3 is a list of ServerProject read through
 * ListSerializer(ProjectListSerializer). serialize places ServerEntry.write between beginStructure
 * and endStructure. deserialize fills the four values in declared order or by index and sets one
 * mask bit per element seen. It then hands the mask and the values to a ServerEntry constructor.
 * The element and class names are decoded into strings before the descriptor reads them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object ServerEntrySerializer : GeneratedSerializer<ServerEntry> {
    // Must be initialized before the descriptor, which reads the names from it.
    private val strings: Array<String> = decodeStrings()

    /**
     * The names are taken out of order: index 0 uses strings[0], 1 uses strings[6], 2 uses
     * strings[1], 3 uses strings[4], and the class uses strings[7]. The false flags mark every
     * element as required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[7], this, 4).apply {
        addElement(strings[0], false)
        addElement(strings[6], false)
        addElement(strings[1], false)
        addElement(strings[4], false)
    }

    /**
     * The order follows descriptor indices 0 to 3: three StringSerializer entries, then the
     * project list.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer,
            ListSerializer(ProjectListSerializer))

    override fun serialize(encoder: Encoder, value: ServerEntry) {
        val output = encoder.beginStructure(descriptor)
        ServerEntry.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ServerEntry {
        val addr: String?
        val client: String?
        val message: String?
        val projects: List<ServerProject>?
        var bitMask0 = 0
        val inp = decoder.beginStructure(descriptor)
        // On the fixed-order path all four elements are read in sequence, and the mask gets every
        // bit.
        if (inp.decodeSequentially()) {
            addr = inp.decodeStringElement(descriptor, 0)
            client = inp.decodeStringElement(descriptor, 1)
            message = inp.decodeStringElement(descriptor, 2)
            projects = inp.decodeSerializableElement(descriptor, 3, ListSerializer(ProjectListSerializer))
            bitMask0 = 2147483647
        } else {
            // null marks an element not yet seen. An element still missing at DECODE_DONE reaches
            // the constructor as null, with its mask bit clear.
            var local1: String? = null
            var local2: String? = null
            var local3: String? = null
            var local4: List<ServerProject>? = null
            var done = false
            while (done != true) {
                val i = inp.decodeElementIndex(descriptor)
                when (i) {
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> {
                        local1 = inp.decodeStringElement(descriptor, 0);
                        bitMask0 =
                                bitMask0 or 1
                    }
                    1 -> {
                        local2 = inp.decodeStringElement(descriptor, 1);
                        bitMask0 =
                                bitMask0 or 2
                    }
                    2 -> {
                        local3 = inp.decodeStringElement(descriptor, 2);
                        // The bits follow the indices: 1, 2, 4 and 8. For example, reading only
                        // elements 0 and 2 leaves bitMask0 = 1 or 4 = 5.
                        bitMask0 =
                                bitMask0 or 4
                    }
                    3 -> {
                        // local4 is passed as the previous value, so if index 3 repeats the list
                        // decoder receives the earlier result.
                        local4 =
                                inp.decodeSerializableElement(descriptor, 3, ListSerializer(ProjectListSerializer), local4);
                        bitMask0 =
                                bitMask0 or 8
                    }
                    else -> {
                        // Any index outside 0 to 3 that is not DECODE_DONE stops decoding with
                        // UnknownFieldException.
                        throw UnknownFieldException(i)
                    }
                }
            }
            // local1 to local4 correspond to indices 0 to 3. local2 goes to client and local3 to
            // message, whatever order these assignments are written in.
            projects = local4
            addr = local1
            message = local3
            client = local2
        }
        inp.endStructure(descriptor)
        // The arguments addr, client, message and projects follow indices 0 to 3, which line up
        // with mask bits 1, 2, 4 and 8.
        return ServerEntry(bitMask0, addr, client, message, projects, null)
    }

    // The names are stored encoded: two blocks of length-prefixed segments, each block with its own key.
    private fun decodeStrings(): Array<String> {
        // Eight slots: the first block's segments take the low indices, and the second block
        // continues the count.
        val decoded = arrayOfNulls<String>(8)
        var count = 0
        for ((block, firstLength, key) in listOf(Triple("", 8, 8), Triple("", 7, 70))) {
            var segmentLength = firstLength
            var offset = 0
            while (true) {
                // Each segment is cut at the current offset. After the first segment, its length
                // comes from the prefix char read in the step below.
                decoded[count++] = decode(key, toXorChars(block.substring(offset, offset + segmentLength)))
                offset += segmentLength
                if (offset >= block.length) break
                segmentLength = block[offset].code
                offset++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun toXorChars(query: String): CharArray {
        val array = query.toCharArray()
        // Only a one-char segment is xored with 0x40 before decode.
        if (array.size < 2) array[0] = (array[0].code xor 0x40).toChar()
        return array
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For example, with key 8 at index 3, 3 % 7 = 3 selects mask 97, so that char is xored
            // with 97 xor 8 = 105.
            val mask = when (index % 7) {
                0 -> 58
                1 -> 10
                2 -> 64
                3 -> 97
                4 -> 69
                5 -> 83
                else -> 64
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal names share one pooled String instance.
        return String(chars).intern()
    }

}
