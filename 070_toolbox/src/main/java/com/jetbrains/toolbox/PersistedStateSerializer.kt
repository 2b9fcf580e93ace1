package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.model.Payload2
import com.jetbrains.toolbox.model.PayloadSerializer3

object ItemListSerializer : GeneratedSerializer<ParcelData> {

    private val strings: Array<String> = buildStrings()

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[8], this, 7).apply {
        addElement(strings[6], true)
        addElement(strings[5], true)
        addElement(strings[10], true)
        addElement(strings[2], true)
        addElement(strings[1], true)
        addElement(strings[0], true)
        addElement(strings[4], true)
    }

    override fun serialize(encoder: Encoder, value: ParcelData) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        ParcelData.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): ParcelData {
        val desc = descriptor
        var seenMask = 0
        var flag = false
        var optionalText: String? = null
        var payload: Payload2? = null
        var secondFlag = false
        var items: List<String>? = null
        var extra: ParcelExtra? = null
        var text: String? = null
        val input = decoder.beginStructure(desc)
        if (input.decodeSequentially()) {
            flag = input.decodeBooleanElement(desc, 0)
            optionalText = input.decodeNullableSerializableElement(desc, 1, StringSerializer)
            payload = input.decodeNullableSerializableElement(desc, 2, PayloadSerializer3)
            secondFlag = input.decodeBooleanElement(desc, 3)
            items = input.decodeSerializableElement(desc, 4, ArrayListSerializer(StringSerializer))
            extra = input.decodeSerializableElement(desc, 5, ParcelExtraSerializer)
            text = input.decodeStringElement(desc, 6)
            seenMask = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        flag = input.decodeBooleanElement(desc, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        optionalText = input.decodeNullableSerializableElement(desc, 1, StringSerializer, optionalText)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        payload = input.decodeNullableSerializableElement(desc, 2, PayloadSerializer3, payload)
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        secondFlag = input.decodeBooleanElement(desc, 3)
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        items = input.decodeSerializableElement(desc, 4, ArrayListSerializer(StringSerializer), items)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        extra = input.decodeSerializableElement(desc, 5, ParcelExtraSerializer, extra)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        text = input.decodeStringElement(desc, 6)
                        seenMask = seenMask or 0x40
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        return ParcelData(seenMask, flag, optionalText, payload, secondFlag, items, extra, text, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BooleanSerializer,
        StringSerializer.nullable,
        PayloadSerializer3.nullable,
        BooleanSerializer,
        ArrayListSerializer(StringSerializer),
        ParcelExtraSerializer,
        StringSerializer
    )

    private fun buildStrings(): Array<String> {
        val table = Array(11) { "" }
        var index = 0
        var data = ""
        var length = "".length
        var chunkLength = 14
        var position = -1
        outer@ while (true) {
            var key = 117
            position++
            var chunk = data.substring(position, position + chunkLength)
            var state = -1
            while (true) {
                val decoded = decodeString(key, prepareChars(chunk))
                if (state == 0) {
                    table[index++] = decoded
                    position += chunkLength
                    if (position >= length) {
                        break@outer
                    }
                    chunkLength = data[position].code
                } else {
                    table[index++] = decoded
                    position += chunkLength
                    if (position < length) {
                        chunkLength = data[position].code
                        continue@outer
                    }
                    data = ""
                    length = "".length
                    chunkLength = 7
                    position = -1
                }
                key = 60
                position++
                chunk = data.substring(position, position + chunkLength)
                state = 0
            }
        }
        return table
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code.xor(0x76)).toChar()
        }
        return chars
    }

    @JvmStatic
    private fun decodeString(key: Int, chars: CharArray): String {
        val length = chars.size
        var pos = 0
        while (length > pos) {
            val ch = chars[pos]
            val mask = when (pos % 7) {
                0 -> 40
                1 -> 116
                2 -> 118
                3 -> 120
                4 -> 90
                5 -> 49
                else -> 118
            }
            chars[pos] = (ch.code.xor(key xor mask)).toChar()
            pos++
        }
        return java.lang.String(chars).intern()
    }
}
