/*
 * Converts ProxySettings to and from a structured encoding with five optional elements. serialize
 * opens a structure and hands the field output to ProxySettings.write. deserialize collects the
 * raw values and a presence mask, then passes both to the ProxySettings mask constructor, which
 * fills absent fields with defaults. Element indices, the childSerializers order and the
 * addElement order all have to line up.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

public object ProxySettingsSerializer : GeneratedSerializer<ProxySettings> {
    override val descriptor: SerialDescriptor
            get() = _descriptor

    override fun serialize(encoder: Encoder, value: ProxySettings) {
        // The element writes in write have to happen between beginStructure and endStructure.
        val output = encoder.beginStructure(descriptor)
        run {
            ProxySettings.write(value, output, descriptor)
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProxySettings {
        var seen0 = 0
        var mode: ProxyMode? = null
        var configUrl: String? = null
        var username: String? = null
        var password: String? = null
        var credentials: KeyValueEntry? = null
        val input = decoder.beginStructure(descriptor)
        // Sequential decoding reads all five elements in index order without asking for indices,
        // so every field counts as present.
        if (input.decodeSequentially()) {
            mode = input.decodeSerializableElement(descriptor, 0, ProxyModeSerializer)
            configUrl = input.decodeStringElement(descriptor, 1)
            username = input.decodeStringElement(descriptor, 2)
            password = input.decodeStringElement(descriptor, 3)
            credentials = input.decodeSerializableElement(descriptor, 4, KeyValueEntrySerializer)
            // Sets every bit, including the five the constructor checks, so no default replaces a
            // decoded value.
            seen0 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Elements can arrive in any order, and a missing one leaves its bit clear. For
                // input holding only username, seen0 ends as 1 shl 2 = 4, and the other four
                // properties take their defaults.
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        seen0 = seen0 or (1 shl 0)
                        val oldValue = mode
                        // Passing the earlier value lets a repeated element be decoded with the
                        // previous result available. The string elements simply overwrite.
                        mode = input.decodeSerializableElement(descriptor, 0, ProxyModeSerializer, oldValue)
                    }
                    1 -> {
                        seen0 = seen0 or (1 shl 1)
                        configUrl = input.decodeStringElement(descriptor, 1)
                    }
                    2 -> {
                        seen0 = seen0 or (1 shl 2)
                        username = input.decodeStringElement(descriptor, 2)
                    }
                    3 -> {
                        seen0 = seen0 or (1 shl 3)
                        password = input.decodeStringElement(descriptor, 3)
                    }
                    4 -> {
                        seen0 = seen0 or (1 shl 4)
                        val oldValue = credentials
                        credentials = input.decodeSerializableElement(descriptor, 4, KeyValueEntrySerializer, oldValue)
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure follows the last element read, in both branches.
        input.endStructure(descriptor)
        // The trailing null fills the marker parameter that sets this constructor apart from the
        // primary one.
        return ProxySettings(seen0, mode, configUrl, username, password, credentials, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // The order has to match element indices 0 to 4 as used in serialize and deserialize.
        return arrayOf(ProxyModeSerializer, StringSerializer, StringSerializer, StringSerializer, KeyValueEntrySerializer)
    }

    private val strings: Array<String> = ArrayList<String>().also {
        decodeSegment("", 4, 6, it)
        decodeSegment("", 4, 55, it)
    }.toTypedArray()

    /**
     * Every element is marked optional (true), matching the defaults the mask constructor
     * supplies. This relies on strings already being set, since object properties initialize in
     * declaration order.
     */
    private val _descriptor = PluginGeneratedSerialDescriptor(strings[8], this, 5).apply {
        addElement(strings[7], true)
        addElement(strings[4], true)
        addElement(strings[0], true)
        addElement(strings[2], true)
        addElement(strings[1], true)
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
            // Only single-char chunks get this extra xor with 47. Longer chunks reach decodeString
            // unchanged.
            chars[0] = (chars[0].toInt() xor 47).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        fun decodeChar(ch: Char, idx: Int): Char {
            val key1 = when (idx % 7) {
                0 -> 37
                1 -> 113
                2 -> 26
                3 -> 99
                4 -> 87
                5 -> 60
                else -> 47
            }
            // The mask cycles every 7 positions. With key 6 at idx 0, the mask is 6 xor 37 = 35.
            return (ch.toInt() xor (key xor key1)).toChar()
        }

        for (idx in 0 until chars.size) {
            chars[idx] = decodeChar(chars[idx], idx)
        }
        return String(chars).intern()
    }
}
