/*
 * Serializes ProxyMode as an enum element index. serialize writes the constant's ordinal, and
 * deserialize maps the decoded index back through ProxyMode.values(), so the descriptor's element
 * order has to follow the declaration order of the constants. The descriptor and its element names
 * are built when the object initializes. They come from strings that decodeSegment splits out of
 * an encoded input and unmasks through toXorChars and decodeString.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.EnumDescriptor
import c.b.d.GeneratedSerializer

public object ProxyModeSerializer : GeneratedSerializer<ProxyMode> {
    override val descriptor: SerialDescriptor
            get() = _descriptor

    override fun serialize(encoder: Encoder, value: ProxyMode) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): ProxyMode {
        // An index outside values() throws ArrayIndexOutOfBoundsException. Reordering the
        // ProxyMode constants changes which mode a previously stored number decodes to.
        return ProxyMode.values()[decoder.decodeEnum(descriptor)]
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return emptyArray()
    }

    /**
     * This has to stay declared before _descriptor, because object properties initialize in source
     * order and _descriptor reads this array.
     */
    private val strings: Array<String> = ArrayList<String>().also {
        decodeSegment("", 26, 117, it)
        decodeSegment("", 7, 62, it)
    }.toTypedArray()

    private val _descriptor = EnumDescriptor(strings[0], 5).apply {
        addElement(strings[8], false)
        addElement(strings[2], false)
        addElement(strings[4], false)
        addElement(strings[5], false)
        addElement(strings[6], false)
    }

    // The first chunk has the given length; every later chunk is preceded by a char holding its length.
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var start = 0
        while (true) {
            out.add(decodeString(key, toXorChars(encoded.substring(start, start + length).toCharArray())))
            start += length
            if (start >= encoded.length) {
                return
            }
            length = encoded[start].toInt()
            start++
        }
    }

    private fun toXorChars(chars: CharArray): CharArray {
        if (chars.size < 2) {
            // Only single-char chunks get this extra xor with 97. Longer chunks pass through
            // unchanged.
            chars[0] = (chars[0].toInt() xor 97).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        fun decodeChar(ch: Char, idx: Int): Char {
            val key1 = when (idx % 7) {
                0 -> 90
                1 -> 42
                2 -> 47
                3 -> 61
                4 -> 92
                5 -> 52
                else -> 97
            }
            // The mask is key xor a per-position value that cycles every 7 chars. With key 117 at
            // idx 9 (9 % 7 = 2), the mask is 117 xor 47 = 90.
            return (ch.toInt() xor (key xor key1)).toChar()
        }

        for (idx in 0 until chars.size) {
            chars[idx] = decodeChar(chars[idx], idx)
        }
        return String(chars).intern()
    }
}
