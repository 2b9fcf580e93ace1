/*
 * Serializer for WrappedNode as a one-element structure whose element is a ConfirmDialogContent
 * handled by FourFieldSerializer. Writing is delegated to WrappedNode.writeSelf. Reading collects
 * the element together with a presence mask and passes both to the WrappedNode constructor, which
 * throws MissingFieldException if the element is absent. The serial name and the element name come
 * from a string table built when the object is initialized.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object WrappedNodeSerializer : GeneratedSerializer<WrappedNode>
{
    /**
     * Declared ahead of descriptor, whose initializer reads it.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * One required element, at index 0.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
        addElement(strings[1], false)
    }

    /**
     * Matches the single element's type at index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(FourFieldSerializer)

    override fun serialize(encoder: Encoder, value: WrappedNode)
    {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        WrappedNode.writeSelf(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    override fun deserialize(decoder: Decoder): WrappedNode
    {
        val serialDescriptor = descriptor
        // Only bit 0 matters; sequential mode sets it through Int.MAX_VALUE.
        var seen = 0
        var node: ConfirmDialogContent? = null
        val input = decoder.beginStructure(serialDescriptor)
        if (input.decodeSequentially()) {
            node = input.decodeSerializableElement(serialDescriptor, 0, FourFieldSerializer)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(serialDescriptor)) {
                    -1 -> break@loop
                    0 -> {
                        // Any node already decoded is passed as the previous value, so if index 0
                        // repeats, the format receives the earlier value to update.
                        node = input.decodeSerializableElement(serialDescriptor, 0, FourFieldSerializer, node)
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(serialDescriptor)
        // null fills the marker parameter. If the element was missing, the constructor throws
        // instead of returning a wrapper without a node.
        return WrappedNode(seen, node, null)
    }
}

// Strings are kept XOR-encoded; each blob holds length-prefixed chunks.
private fun decodeStrings(): Array<String> {
    // Five slots, filled by two decodeChunks runs that each use their own key.
    val result = Array(5) { "" }
    val next = decodeChunks("", 7, 48, result, 0)
    decodeChunks("", 7, 11, result, next)
    return result
}

/**
 * Chunk layout: firstLength chars first, then each later chunk after one char whose code gives its
 * length; returns the next free slot.
 */
private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    var position = -1
    while (true) {
        position++
        target[index++] = decodeString(key, blob.substring(position, position + chunkLength))
        position += chunkLength
        if (position >= blob.length) {
            return index
        }
        chunkLength = blob[position].code
    }
}

/**
 * A seven-entry mask cycle XORed with key decodes each char, with an extra XOR for one-char
 * chunks; equal results are interned.
 */
private fun decodeString(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3a).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 55
            1 -> 51
            2 -> 23
            3 -> 87
            4 -> 75
            5 -> 25
            else -> 58
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
