/*
 * Reads and writes SetDefaultOpenItemRequest as a structure of two elements: a string at index 0
 * and a JsonObject at index 1. The serial name and element names come from the strings table,
 * which is built once when the object initializes. serialize wraps
 * SetDefaultOpenItemRequest.writeSelf in beginStructure and endStructure. deserialize collects
 * both values together with a bitmask of the elements it read, then passes the values and the mask
 * to the constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.HM
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object DataSerializer :
    GeneratedSerializer<SetDefaultOpenItemRequest> {
    /**
     * Fills six slots across two segments, and each segment has its own key and first chunk
     * length. The index i keeps counting across the switch, so the second segment's chunks land
     * after the first segment's.
     */
    private val strings = run {
        val result = Array(6) { "" }
        var i = 0

        var source = ""
        var key = 17
        var chunkSize = 5
        var pos = -1
        var lastSegment = false
        while (true) {
            pos++
            result[i++] = __decryptString(key, source.substring(pos, pos + chunkSize))
            pos += chunkSize
            // With a first chunkSize of 5, the chunk spans positions 0 to 4 and pos ends at 5. If
            // position 5 exists, its code sets the next length, and the pos++ at the top moves the
            // next chunk's start to 6.
            if (pos < source.length) {
                // each chunk is preceded by its length
                chunkSize = source[pos].code
                continue
            }
            if (lastSegment) {
                break
            }
            // second segment, decoded with its own key
            lastSegment = true
            source = ""
            key = 20
            chunkSize = 27
            pos = -1
        }

        result
    }

    /**
     * Element order fixes the indices: strings[3] is element 0 and strings[2] is element 1, which
     * are the indices deserialize reads.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            strings[4],
            this,
            2
        ).also {
            it.addElement(strings[3], false)
            it.addElement(strings[2], false)
        }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return HM.a(this)
    }

    /**
     * endStructure must come after every element write from writeSelf, using the same descriptor.
     */
    override fun serialize(
        encoder: Encoder,
        value: SetDefaultOpenItemRequest
    ) {
        val output = encoder.beginStructure(this.descriptor);
        SetDefaultOpenItemRequest.writeSelf(
            value,
            output,
            this.descriptor
        )
        output.endStructure(this.descriptor)
    }

    /**
     * seen1 gains bit 1 when the string is read and bit 2 when the JsonObject is read. Reading
     * only the string leaves seen1 at 1 and jsonField null.
     */
    override fun deserialize(decoder: Decoder): SetDefaultOpenItemRequest {
        val markers = CallMarkers
            .markers()
        var seen1 = 0
        var stringField: String? = null
        var jsonField: JsonObject? = null
        val input_context = this.descriptor
        val an_binder_context = decoder.beginStructure(
            input_context
        )
        var rcv_context = true
        // In sequential mode, both elements are read in declaration order without asking for
        // indices.
        if (an_binder_context.decodeSequentially()) {
            stringField = an_binder_context.decodeStringElement(
                input_context,
                0
            )
            jsonField = an_binder_context.a(
                input_context,
                1,
                JsonObjectSerializer
            )
            // Int.MAX_VALUE has every bit except the sign bit set, so checks on bits 1 and 2 both
            // pass.
            seen1 = Int.MAX_VALUE
            if (markers == null) {
                rcv_context = false
            }
        }
        while (rcv_context) {
            val idx = an_binder_context.b(
                input_context
            )
            // -1 ends the loop, 0 and 1 name the elements, and any other value throws
            // UnknownFieldException. When markers is not null, every branch that reads element 1
            // leaves the loop right after it.
            when (idx) {
                -1 -> {
                    rcv_context = false;
                }
                0 -> {
                    stringField = an_binder_context.decodeStringElement(
                        input_context,
                        0
                    )
                    seen1 =
                        seen1 or 1
                    // with markers present, element 1 is read right after element 0
                    if (markers != null) {
                        jsonField =
                            an_binder_context.a(
                                input_context,
                                1,
                                JsonObjectSerializer,
                                jsonField
                            )
                        seen1 =
                            seen1 or 2
                        break
                    }
                }
                1 -> {
                    jsonField =
                        an_binder_context.a(
                            input_context,
                            1,
                            JsonObjectSerializer,
                            jsonField
                        )
                    seen1 =
                        seen1 or 2
                    if (markers != null) {
                        break
                    }
                }
                else -> throw  UnknownFieldException(
                    idx
                )
            }
        }
        an_binder_context.endStructure(this.descriptor)
        return SetDefaultOpenItemRequest(
            seen1,
            stringField,
            jsonField,
            null
        )
    }

    /**
     * Listed in element order, so each serializer's position matches the index of the descriptor
     * element it handles.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            JsonObjectSerializer
        )
    }

    /**
     * XORs each character with k combined with a table value picked by position. A one-character
     * input is first XORed with an extra constant.
     */
    private fun __decryptString(
        k: Int,
        s: String
    ): String {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 0x57).toChar()
        }
        var i = 0
        val size = charArray.size
        val key = k
        while (i < size) {
            // The table repeats every seven positions, so position 9 uses the same entry as
            // position 2.
            val xor = i % 7
            val k_idx = when (xor) {
                0 -> 75
                1 -> 37
                2 -> 83
                3 -> 41
                4 -> 126
                5 -> 54
                else -> 87
            }
            charArray[i] = (charArray[i].code xor (k_idx xor key)).toChar()
            i += 1
        }
        return String(charArray).intern()
    }
}
