/*
 * Holds one ConfirmDialogContent and is serialized through WrappedNodeSerializer as a
 * single-element structure. The constructor takes the presence mask from that serializer's
 * deserialize and rejects input in which the node element never arrived. writeSelf is the matching
 * write path. Equality and hashing depend only on the wrapped node.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable(with = WrappedNodeSerializer::class)
class WrappedNode {
    val node: ConfirmDialogContent

    /**
     * Bit 0 of seen1 marks the node as decoded: 0 throws MissingFieldException, while 1 or
     * Int.MAX_VALUE passes. After that check, node is taken as non-null and !! enforces it.
     */
    constructor(seen1: Int, node: ConfirmDialogContent?, serializationConstructorMarker: SerializationConstructorMarker?){
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(strings[1])
        }
        this.node = node!!
    }
        override fun toString(): String
        {
            // The node's text is prefixed with an entry from this class's decoded table.
            return "${strings[2]}$node"
        }

        override fun hashCode(): Int
        {
            return node.hashCode()
        }

        override fun equals(other: Any?): Boolean
        {
            return this === other || other is WrappedNode && node == other.node
        }

    companion object {
        /**
         * This table is separate from the serializer's and is built by this file's own
         * decodeStrings.
         */
        private val strings: Array<String> = decodeStrings()

        @JvmField
        val companion: WrappedNodeCompanion = WrappedNodeCompanion(null)

        @JvmStatic
        fun writeSelf(self: WrappedNode, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Writes element 0 with FourFieldSerializer. The caller must open the structure before
            // this call and close it afterwards.
            output.encodeSerializableElement(serialDesc, 0, FourFieldSerializer, self.node)
        }
    }
}

// Strings are kept XOR-encoded; each blob holds length-prefixed chunks.
private fun decodeStrings(): Array<String> {
    // Five slots, filled by two consecutive decodeChunks runs with different keys.
    val result = Array(5) { "" }
    val next = decodeChunks("", 6, 6, result, 0)
    decodeChunks("", 10, 116, result, next)
    return result
}

/**
 * Same layout as the other chunk splitters: a length char precedes every chunk after the first,
 * and the return value is the next free slot.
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
 * Uses a seven-step mask cycle XORed with key, plus an extra XOR for one-char chunks, then interns
 * the result.
 */
private fun decodeString(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xe).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 9
            1 -> 14
            2 -> 10
            3 -> 116
            4 -> 82
            5 -> 82
            else -> 14
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
