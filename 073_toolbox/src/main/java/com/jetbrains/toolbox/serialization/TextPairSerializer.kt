/*
 * Turns TextPair values into and out of structured encoders and decoders, with both elements
 * required. The descriptor's names come by index from a string table decoded once at
 * initialization. serialize delegates to TextPair.write, and deserialize records the elements it
 * sees in a bitmask and builds a pair only when both bits are set.
 */
package com.jetbrains.toolbox.serialization

import c.b.InternalSerializationApi
import c.b.KSerializer
import c.b.MissingFieldException
import c.b.UnknownFieldException
import c.b.a.serializer
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object TextPairSerializer : GeneratedSerializer<TextPair> {
    // String table, decoded once when the object is initialized.
    private val strings: Array<String> = ArrayList<String>(6).also {
        // Indices 3, 5 and 2 are read from this list below, so the order of these calls decides
        // which name each descriptor slot gets.
        decodeStrings(it, "", '\u0005', 66)
        decodeStrings(it, "", '\u0007', 68)
    }.toTypedArray()

    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 2).apply {
        // Both elements are non-optional because TextPair has no defaults.
        addElement(strings[5], false)
        addElement(strings[2], false)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer())

    override fun deserialize(decoder: Decoder): TextPair {
        var bitMask0 = 0
        lateinit var firstSceratcch: String
        lateinit var secondSceratcch: String
        decoder.beginStructure(descriptor).run {
            if (decodeSequentially()) {
                firstSceratcch = decodeStringElement(descriptor, 0)
                secondSceratcch = decodeStringElement(descriptor, 1)
                bitMask0 = 0x7FFFFFFF
            } else {
                while (true) {
                    when (val i = decodeElementIndex(descriptor)) {
                        -1 -> break
                        0 -> {
                            firstSceratcch = decodeStringElement(descriptor, 0)
                            bitMask0 = bitMask0 or 0x1
                        }
                        1 -> {
                            secondSceratcch = decodeStringElement(descriptor, 1)
                            bitMask0 = bitMask0 or 0x2
                        }
                        else -> throw UnknownFieldException(i)
                    }
                }
            }
            endStructure(descriptor)
        }
        // Checks run in index order, so input lacking both fields reports element 0; for example,
        // only second present gives bitMask0 0x2, and 0x2 and 0x1 is 0, so it throws. The lateinit
        // values are read only after both bits pass.
        return when {
            bitMask0 and 0x1 == 0 -> throw MissingFieldException(descriptor.getElementName(0))
            bitMask0 and 0x2 == 0 -> throw MissingFieldException(descriptor.getElementName(1))
            else -> TextPair(first = firstSceratcch, second = secondSceratcch)
        }
    }

    override fun serialize(encoder: Encoder, obj: TextPair) {
        encoder.beginStructure(descriptor).run {
            TextPair.write(obj, this, descriptor)
            endStructure(descriptor)
        }
    }

    // Splits an encoded block into length-prefixed entries and appends each decoded entry.
    private fun decodeStrings(out: MutableList<String>, blob: String, firstLength: Char, key: Int) {
        // Reads firstLength chars, then repeatedly one length char followed by that many chars,
        // stopping once index reaches the end of the blob.
        var length = firstLength.code
        var index = 0
        while (true) {
            out.add(decode(key, blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) return
            length = blob[index].code
            index++
        }
    }

    /**
     * XORs each char with key XOR a positional mask cycling by index modulo 7, after an extra XOR
     * with 0x7a for single-char chunks, then interns the result.
     */
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7a).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 41
                1 -> 35
                2 -> 13
                3 -> 84
                4 -> 99
                5 -> 109
                else -> 122
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
