/*
 * Converts KeyValuePair to and from any kotlinx.serialization format as a two-element structure,
 * with key at index 0 and value at index 1. serialize skips elements equal to the empty-string
 * default unless the format asks for defaults. deserialize records in a bit field which indices
 * arrived, so missing ones fall back to empty strings. Element and serial names come from this
 * object's own private cache, filled at initialization by the same kind of blob decoding as in
 * KeyValuePair but with different masks.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object KeyValuePairSerializer : GeneratedSerializer<KeyValuePair> {

    /**
     * Lazy, so the cache declared below is already filled when the descriptor is first built. Both
     * elements are marked optional, which lets deserialize accept input that lacks either one.
     */
    override val descriptor: SerialDescriptor by lazy {
        PluginGeneratedSerialDescriptor(stringCache[0]!!, this, 2).apply {
            addElement(stringCache[5]!!, true)
            addElement(stringCache[2]!!, true)
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order must match the descriptor indices: key first, value second.
        return arrayOf(
            String.serializer(), String.serializer()
        )
    }

    override fun serialize(encoder: Encoder, value: KeyValuePair) {
        val output = encoder.beginStructure(descriptor)
        // For example, when defaults are not encoded, KeyValuePair("k", "") writes only index 0.
        if (value.key != "" || output.shouldEncodeElementDefault(descriptor, 0)) {
            output.encodeStringElement(descriptor, 0, value.key)
        }
        if (value.value != "" || output.shouldEncodeElementDefault(descriptor, 1)) {
            output.encodeStringElement(descriptor, 1, value.value)
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): KeyValuePair {
        var slot0: String?
        var slot1: String?
        var bitField: Int
        @Suppress("NAME_SHADOWING")
        val decoder = decoder.beginStructure(descriptor)
        // Sequential mode reads both elements in index order and marks every bit as present.
        if (decoder.decodeSequentially()) {
            slot0 = decoder.decodeStringElement(descriptor, 0)
            slot1 = decoder.decodeStringElement(descriptor, 1)
            bitField = Int.MAX_VALUE
        } else {
            slot1 = null
            slot0 = null
            bitField = 0
            while (true) {
                // Reads indices until -1 signals the end; a repeated index overwrites the earlier
                // value, and any index above 1 aborts with UnknownFieldException.
                val element = decoder.decodeElementIndex(descriptor)
                if (element == -1) {
                    break
                } else if (element == 0) {
                    slot0 = decoder.decodeStringElement(descriptor, 0)
                    bitField = bitField or 1
                } else if (element == 1) {
                    slot1 = decoder.decodeStringElement(descriptor, 1)
                    bitField = bitField or 2
                } else {
                    throw UnknownFieldException(element)
                }
            }
        }
        decoder.endStructure(descriptor)
        return KeyValuePair(
            if (bitField and 1 != 0) slot0!! else "", if (bitField and 2 != 0) slot1!! else ""
        )
    }

    private object StringDeobfuscator {

        private fun toCharArray(keyElem: String): CharArray {
            val elem = keyElem.toCharArray()
            if (elem.size < 2)
                // Same single-character flip as in KeyValuePair, but with its own constant.
                elem[0] = (elem[0].code xor 0x77).toChar()
            return elem
        }

        fun decrypt(eKey: Int, eStr: CharArray): String {
            val e2Key = eKey
            val e2Str = eStr
            for (i in e2Str.indices) e2Str[i] = (e2Str[i].code xor (e2Key xor when (i.rem(7)) {
                0 -> 23
                1 -> 26
                2 -> 48
                3 -> 2
                4 -> 66
                5 -> 106
                else -> 119
            })).toChar()
            return String(e2Str).intern()
        }

        // Entries after the first are each preceded by a char holding their length.
        fun decodeBlob(blob: String, firstLength: Int, eKey: Int, target: Array<String?>, start: Int): Int {
            var slot = start
            var length = firstLength
            var index = 0
            while (true) {
                target[slot++] = decrypt(eKey, toCharArray(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return slot
                length = blob[index].code
                index++
            }
        }

    }

    private val stringCache: Array<String?> =
        arrayOfNulls<String>(6).also {
            val next = StringDeobfuscator.decodeBlob("", 24, 62, it, 0)
            StringDeobfuscator.decodeBlob("", 5, 76, it, next)
        }
}
