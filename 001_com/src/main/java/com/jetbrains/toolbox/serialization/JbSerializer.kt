/*
 * Reads and writes ProjectInfo as a structure of seven required elements. The serial name and
 * element names come from a string table that is decoded once when the object initializes.
 * buildDescriptor binds those names to indices 0 to 6, in the same order that childSerializers
 * follows. Writing hands an open structure to ProjectInfo.write, while reading collects the values
 * in local variables together with a bit mask of the indices seen, then passes both to the
 * ProjectInfo constructor.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object JbSerializer : GeneratedSerializer<ProjectInfo> {
    private val strings: Array<String> = decodeStrings(11, "", 8, 123, "", 12, 4)
    override val descriptor: SerialDescriptor = buildDescriptor(strings)
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
    /**
     * Position i holds the serializer for element i and must match the decode calls in
     * deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            StringSerializer,
            StringSerializer,
            BooleanSerializer,
            StringSerializer,
            LongSerializer,
            ArrayListSerializer(NgSerializer),
            StringSerializer
        )

    /**
     * beginStructure, write and endStructure must run in this order on the same descriptor.
     */
    override fun serialize(output: Encoder, value: ProjectInfo) {
        descriptor.apply {
            val structure = output.beginStructure(this)
            ProjectInfo.write(value, structure, this)
            structure.endStructure(this)
        }
    }

    override fun deserialize(input: Decoder): ProjectInfo {
        val desc = descriptor
        // Bit i is set once element i has been read; for example, input holding only indices 0 and
        // 4 leaves seen at 0x11.
        var seen = 0
        var name: String? = null
        var projectPath: String? = null
        var isFavorite = false
        var displayPath: String? = null
        var activationTimestamp = 0L
        var vcsUrl: List<Any?>? = null
        var iconUrl: String? = null
        val reader = input.beginStructure(desc)
        // When the format supplies every element in index order, each element is read exactly once
        // and Int.MAX_VALUE marks all bits as set.
        if (reader.decodeSequentially()) {
            name = reader.decodeStringElement(desc, 0)
            projectPath = reader.decodeStringElement(desc, 1)
            isFavorite = reader.decodeBooleanElement(desc, 2)
            displayPath = reader.decodeStringElement(desc, 3)
            activationTimestamp = reader.decodeLongElement(desc, 4)
            vcsUrl = reader.decodeSerializableElement(desc, 5, ArrayListSerializer(NgSerializer))
            iconUrl = reader.decodeStringElement(desc, 6)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Indices may arrive in any order or repeat, and a repeated scalar index replaces
                // the earlier value; an index outside 0 to 6 raises UnknownFieldException.
                when (val index = reader.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        name = reader.decodeStringElement(desc, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        projectPath = reader.decodeStringElement(desc, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        isFavorite = reader.decodeBooleanElement(desc, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        displayPath = reader.decodeStringElement(desc, 3)
                        seen = seen or 8
                    }
                    4 -> {
                        activationTimestamp = reader.decodeLongElement(desc, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        // The list read so far is passed as the previous value, which lets the
                        // decoder combine a repeated element with it.
                        vcsUrl = reader.decodeSerializableElement(desc, 5, ArrayListSerializer(NgSerializer), vcsUrl)
                        seen = seen or 0x20
                    }
                    6 -> {
                        iconUrl = reader.decodeStringElement(desc, 6)
                        seen = seen or 0x40
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        reader.endStructure(desc)
        return ProjectInfo(
            seen,
            name,
            projectPath,
            isFavorite,
            displayPath,
            activationTimestamp,
            vcsUrl,
            iconUrl,
            null
        )
    }
}

/**
 * The call order fixes the indices: element 0 is named by entry 4, element 1 by entry 10, and so
 * on, and false marks each element as required.
 */
private fun buildDescriptor(strings: Array<String>): SerialDescriptor =
    PluginGeneratedSerialDescriptor(strings[7], JbSerializer, 7).apply {
        addElement(strings[4], false)
        addElement(strings[10], false)
        addElement(strings[1], false)
        addElement(strings[9], false)
        addElement(strings[6], false)
        addElement(strings[0], false)
        addElement(strings[3], false)
    }

// Decodes the xor-encoded string table; every chunk after the first one is preceded by its length.
private fun decodeStrings(
    size: Int,
    first: String, firstLength: Int, firstKey: Int,
    second: String, secondLength: Int, secondKey: Int
): Array<String> {
    // Chunks from both sources fill the table in sequence, so size must cover the total chunk
    // count.
    val table = arrayOfNulls<String>(size)
    var index = 0
    for ((data, initialLength, key) in listOf(
        Triple(first, firstLength, firstKey),
        Triple(second, secondLength, secondKey)
    )) {
        // Starting at -1 puts the first chunk at index 0 and makes each later increment skip that
        // chunk's length character; with firstLength 3, chunk one is indices 0 to 2, index 3 holds
        // the next length, and a length of 2 means indices 4 and 5.
        var position = -1
        var length = initialLength
        while (true) {
            position++
            table[index++] = decodeString(key, data.substring(position, position + length))
            position += length
            if (position >= data.length) {
                break
            }
            length = data[position].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun decodeString(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    // A one-character chunk gets an extra xor before the loop, so its character is transformed
    // twice.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x22).toChar()
    }
    for (i in chars.indices) {
        // The key is combined with one of seven masks picked by position modulo 7, so the pattern
        // repeats every seven characters.
        val mask = when (i % 7) {
            0 -> 30
            1 -> 29
            2 -> 22
            3 -> 42
            4 -> 18
            5 -> 11
            else -> 34
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
