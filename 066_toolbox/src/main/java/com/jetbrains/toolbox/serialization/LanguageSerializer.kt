/*
 * Converts Language values to and from a format's enum form by ordinal. The descriptor and its
 * element names come from a string table, which is built first during object initialization.
 * serialize and deserialize both depend on the descriptor's element positions lining up with
 * Language's constant order, since only the ordinal crosses the wire.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer

object LanguageSerializer : GeneratedSerializer<Language> {
    // Serial names are stored encrypted and decoded when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * The i-th addElement names ordinal i, so any change to Language's constants needs the same
     * change here, and the 9 passed in must equal the number of elements added.
     */
    override val descriptor: SerialDescriptor = EnumDescriptor(strings[5], 9).also {
        it.addElement(strings[6], false)
        it.addElement(strings[0], false)
        it.addElement(strings[11], false)
        it.addElement(strings[10], false)
        it.addElement(strings[7], false)
        it.addElement(strings[4], false)
        it.addElement(strings[8], false)
        it.addElement(strings[3], false)
        it.addElement(strings[12], false)
    }

    override fun serialize(encoder: Encoder, value: Language) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): Language {
        // An index outside Language.values() throws ArrayIndexOutOfBoundsException instead of
        // yielding a default.
        return Language.values()[decoder.decodeEnum(descriptor)]
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf()
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(13)
        var count = 0
        var blob = ""
        var key = 93
        var chunkLength = 2
        var position = 0
        var secondBlob = false
        while (true) {
            // Chunks fill the table in order, so both passes together may produce at most 13
            // strings.
            table[count++] = decodeChunk(key, blob.substring(position, position + chunkLength))
            position += chunkLength
            if (position < blob.length) {
                // Every further chunk is preceded by its length
                chunkLength = blob[position].code
                position++
            } else if (!secondBlob) {
                blob = ""
                key = 77
                chunkLength = 5
                position = 0
                secondBlob = true
            } else {
                break
            }
        }
        // The cast relies on the loop having filled every slot.
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun decodeChunk(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk is XORed with 0x41 here and then again in the loop below.
            chars[0] = (chars[0].code xor 0x41).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 1
                1 -> 36
                2 -> 9
                3 -> 15
                4 -> 37
                5 -> 25
                else -> 65
            }
            // Each char is XORed with key xor a mask chosen by index mod 7; with key 93 at index 0
            // that is 93 xor 1 = 92.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
