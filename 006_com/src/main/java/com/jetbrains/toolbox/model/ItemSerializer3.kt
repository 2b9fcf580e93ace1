/*
 * Converts ProductInfoData to and from a seven-element structure through the serialization
 * library's encoder and decoder. The descriptor takes its element names from a string table built
 * once by decodeStrings, and a() lists the per-element serializers in the index order that
 * deserialize relies on. Writing is handed to ProductInfoData.writeSelf between opening and
 * closing the structure. Reading gathers each element into a local and records in a bitmask which
 * ones arrived, then passes that mask to the constructor.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.LongSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object ItemSerializer3 : GeneratedSerializer<ProductInfoData> {
    private val strings = decodeStrings()

    /**
     * Names come from the decoded table by index, so the table's order decides each element's
     * name, and all seven are added with the same false flag.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[6], this, 7).apply {
        a(strings[3], false)
        a(strings[8], false)
        a(strings[7], false)
        a(strings[2], false)
        a(strings[4], false)
        a(strings[9], false)
        a(strings[10], false)
    }

    /**
     * Position i here must match element i of the descriptor and the matching when branch in
     * deserialize.
     */
    override fun a() = arrayOf<KSerializer<*>>(
        StringSerializer,
        StringSerializer,
        BooleanSerializer,
        StringSerializer,
        LongSerializer,
        ArrayListSerializer(RecordSerializer),
        StringSerializer
    )

    override fun serialize(encoder: Encoder, value: ProductInfoData) {
        val output = encoder.b(descriptor)
        ProductInfoData.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProductInfoData {
        var seenFields = 0
        var firstText: String? = null
        var secondText: String? = null
        var flag = false
        var thirdText: String? = null
        var number = 0L
        var list: List<*>? = null
        var lastText: String? = null
        val input = decoder.e(descriptor)
        // When input.b() is true, all seven elements are read in index order without asking for
        // indices, and the mask becomes Int.MAX_VALUE so every bit reads as present.
        if (input.b()) {
            firstText = input.i(descriptor, 0)
            secondText = input.i(descriptor, 1)
            flag = input.a(descriptor, 2)
            thirdText = input.i(descriptor, 3)
            number = input.f(descriptor, 4)
            list = input.a(descriptor, 5, ArrayListSerializer(RecordSerializer)) as List<*>
            lastText = input.i(descriptor, 6)
            seenFields = Int.MAX_VALUE
        } else {
            while (true) {
                // Indices arrive in whatever order the input supplies, -1 ends the loop, and any
                // index above 6 throws UnknownFieldException. Each case sets bit 1 shl index, so
                // reading elements 0, 2 and 5 leaves seenFields = 1 or 4 or 32 = 37.
                when (val index = input.b(descriptor)) {
                    -1 -> break
                    0 -> {
                        firstText = input.i(descriptor, 0)
                        seenFields = seenFields or 1
                    }

                    1 -> {
                        secondText = input.i(descriptor, 1)
                        seenFields = seenFields or 2
                    }

                    2 -> {
                        flag = input.a(descriptor, 2)
                        seenFields = seenFields or 4
                    }

                    3 -> {
                        thirdText = input.i(descriptor, 3)
                        seenFields = seenFields or 8
                    }

                    4 -> {
                        number = input.f(descriptor, 4)
                        seenFields = seenFields or 16
                    }

                    5 -> {
                        list = input.a(descriptor, 5, ArrayListSerializer(RecordSerializer), list) as List<*>
                        seenFields = seenFields or 32
                    }

                    6 -> {
                        lastText = input.i(descriptor, 6)
                        seenFields = seenFields or 64
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.a(descriptor)
        return ProductInfoData(seenFields, firstText, secondText, flag, thirdText, number, list, lastText, null)
    }

    // Reads two packed blobs; every entry is prefixed by its length, except the first one of each blob
    private fun decodeStrings(): Array<String> {
        // One blob is read to its end, then the loop switches once to the second blob with its own
        // first length and key, filling result in that order.
        val result = arrayOfNulls<String>(11)
        var count = 0
        var data = ""
        var length = data.length
        var partLength = 7
        var key = 20
        var position = -1
        var lastBlob = false
        while (true) {
            position++
            result[count++] = decode(key, toChars(data.substring(position, position + partLength)))
            position += partLength
            if (position < length) {
                partLength = data[position].code
                continue
            }
            if (lastBlob) {
                break
            }
            data = ""
            length = data.length
            partLength = 8
            key = 60
            position = -1
            lastBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x10).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles every seven positions; with key 20, index
     * 0 uses 20 xor 121 = 109, and index 7 reuses that mask.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 121
                1 -> 76
                2 -> 55
                3 -> 115
                4 -> 49
                5 -> 48
                else -> 16
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
