/*
 * Converts EventMessage to and from a four-element structure: a list of strings followed by three
 * JsonObjects. serialize delegates to EventMessage.writeSelf between beginStructure and
 * endStructure. deserialize reads the elements either in fixed order or by index, then passes a
 * presence mask and the four values to the EventMessage constructor. The descriptor, named from a
 * string table decoded in init, sets the element order that deserialize and childSerializers
 * follow.
 */
package com.jetbrains.toolbox.serialization

object JsonPartsSerializer :
    c.b.d.GeneratedSerializer<EventMessage> {
    /**
     * Holds the 8 decoded strings; init takes the serial name and the four element names from it.
     */
    private val strings: Array<String>
    override val descriptor: c.b.b.SerialDescriptor
    override fun serialize(encoder: c.b.c.Encoder, value: EventMessage) {
        val output = encoder.beginStructure(descriptor)
        EventMessage.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * FeedItem.getGuard is called first with its result unused, then elements are read between
     * beginStructure and endStructure.
     */
    override fun deserialize(decoder: c.b.c.Decoder): EventMessage {
        FeedItem.getGuard()
        val input = decoder.beginStructure(descriptor)
        // Bit i is set when element i is read, so eventIds plus extras gives 1 or 8 = 9.
        var bits = 0
        val eventIds: List<String>?
        val eventData: c.b.e.JsonObject?
        val metadata: c.b.e.JsonObject?
        val extras: c.b.e.JsonObject?
        if (input.decodeSequentially()) {
            // In sequential mode all four elements are read in order, and each cast assumes a
            // non-null value.
            eventIds =
                input.decodeSerializableElement(descriptor, 0, c.b.d.ArrayListSerializer(c.b.d.StringSerializer)) as List<String>
            eventData =
                input.decodeSerializableElement(descriptor, 1, c.b.e.JsonObjectSerializer) as c.b.e.JsonObject
            metadata =
                input.decodeSerializableElement(descriptor, 2, c.b.e.JsonObjectSerializer) as c.b.e.JsonObject
            extras =
                input.decodeSerializableElement(descriptor, 3, c.b.e.JsonObjectSerializer) as c.b.e.JsonObject
            // All elements are present, so every bit is set instead of the indexed loop's maximum
            // of 15.
            bits = Int.MAX_VALUE
        } else {
            // Absent elements stay null with their bit clear.
            var eventIds_d: List<String>? = null
            var eventData_d: c.b.e.JsonObject? = null
            var metadata_d: c.b.e.JsonObject? = null
            var extras_d: c.b.e.JsonObject? = null
            var continue_loop = true
            while (continue_loop) {
                val index: Int = input.decodeElementIndex(descriptor)
                // The loop ends on -1; any index outside 0 to 3 throws UnknownFieldException.
                when (index) {
                    -1 -> continue_loop = false
                    0 -> {
                        // The previous value is passed in so a repeated index is decoded with it
                        // available; the bit OR is unchanged by duplicates.
                        eventIds_d = input.decodeSerializableElement(
                            descriptor,
                            0,
                            c.b.d.ArrayListSerializer(c.b.d.StringSerializer),
                            eventIds_d
                        )
                        bits = bits or 1
                    }

                    1 -> {
                        eventData_d = input.decodeSerializableElement(
                            descriptor,
                            1,
                            c.b.e.JsonObjectSerializer,
                            eventData_d
                        )
                        bits = bits or 2
                    }

                    2 -> {
                        metadata_d = input.decodeSerializableElement(
                            descriptor,
                            2,
                            c.b.e.JsonObjectSerializer,
                            metadata_d
                        )
                        bits = bits or 4
                    }

                    3 -> {
                        extras_d = input.decodeSerializableElement(
                            descriptor,
                            3,
                            c.b.e.JsonObjectSerializer,
                            extras_d
                        )
                        // Index 3 sets 8 = 1 shl 3, the highest bit in this mask.
                        bits = bits or 8
                    }

                    else -> throw c.b.UnknownFieldException(index)
                }
            }

            eventIds = eventIds_d
            eventData = eventData_d
            metadata = metadata_d
            extras = extras_d
        }

        input.endStructure(descriptor)
        // The constructor takes the mask, the four values in index order and a trailing null.
        return EventMessage(
            bits,
            eventIds,
            eventData,
            metadata,
            extras,
            null
        )
    }

    /**
     * Position i must match the serializer that deserialize uses for index i.
     */
    override fun childSerializers(): kotlin.Array<c.b.KSerializer<*>> {
        return arrayOf(
            c.b.d.ArrayListSerializer(c.b.d.StringSerializer),
            c.b.e.JsonObjectSerializer,
            c.b.e.JsonObjectSerializer,
            c.b.e.JsonObjectSerializer
        )
    }

    override fun typeParametersSerializers(): kotlin.Array<c.b.KSerializer<*>> {
        return c.b.d.GU.a(this)
    }

    /**
     * A one-char string has that char XORed with 36 before decodeChars runs.
     */
    private fun splitChars(string: String): CharArray {
        val chars = string.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 36).toChar()
        }

        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        val size = chars.size
        var i = 0
        while (true) {
            if (i >= size) {
                return String(chars).intern()
            }

            // Mask at position i is key XOR one of seven constants picked by i % 7. With key 75,
            // position 0 uses 75 xor 103 = 44.
            chars[i] = (chars[i].code xor (key xor when (i % 7) {
                0 -> 103
                1 -> 99
                2 -> 80
                3 -> 79
                4 -> 70
                5 -> 102
                else -> 36
            })).toChar()
            ++i
        }
    }

    // Decodes the packed string table; after the first entry, each entry's length is the char before it.
    private fun buildStrings(): Array<String> {
        // Eight slots, filled in order across the two passes.
        val decoded = Array<String>(8, { "" })
        var count = 0
        var buffer = ""
        var length = buffer.length
        // First pass starts with a 7-char entry and key 75; later lengths come from the char
        // before each entry.
        var chunk = 7
        var offset = -1
        var key = 75
        var secondPart = false
        while (true) {
            offset++
            decoded[count++] = JsonPartsSerializer.decodeChars(key,
                JsonPartsSerializer.splitChars(buffer.substring(offset, offset + chunk)))
            offset += chunk
            if (offset < length) {
                chunk = buffer[offset].code
                continue
            }
            if (secondPart) {
                return decoded
            }
            // Second pass starts with a 10-char entry and key 116, then returns after that buffer
            // is used up.
            buffer = ""
            length = buffer.length
            chunk = 10
            offset = -1
            key = 116
            secondPart = true
        }
    }

    /**
     * Strings are decoded before the descriptor, which needs them for its names.
     */
    init {
        val strings = buildStrings();
        this.strings =
            strings
        // Serial name strings[7] with four elements; the elements use strings[3], [6], [1] and [4]
        // for indices 0 to 3.
        descriptor =
            c.b.d.PluginGeneratedSerialDescriptor(
                strings[8 - 1],
                JsonPartsSerializer as c.b.d.GeneratedSerializer<*>,
                4
            ).apply {
                addElement(strings[4 - 1], true)
                addElement(strings[7 - 1], true)
                addElement(strings[2 - 1], true)
                addElement(strings[5 - 1], true)
            }
    }

}
