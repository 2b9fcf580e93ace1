/*
 * Converts ServiceEndpoint values to and from a three-element structure of two strings followed by
 * an int. serialize brackets ServiceEndpoint.write between beginStructure and endStructure.
 * deserialize reads the elements either in fixed order or by index, records which ones arrived in
 * a bitmask, and passes that mask to the ServiceEndpoint constructor. The descriptor's element
 * names come from a string table that is built when the object initializes.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ItemSerializer2 : GeneratedSerializer<ServiceEndpoint> {
    /**
     * This is declared before the init block, so Kotlin's in-order initialization fills it before
     * the descriptor reads from it.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, IntSerializer)
    }

    override fun serialize(encoder: Encoder, value: ServiceEndpoint) {
        val localDesc = descriptor
        val output = encoder.beginStructure(localDesc)
        ServiceEndpoint.write(value, output, localDesc)
        output.endStructure(localDesc)
    }

    override fun deserialize(decoder: Decoder): ServiceEndpoint {
        var key: String? = null
        var displayName: String? = null
        var flags = 0
        var type = 0
        val localDesc = descriptor
        val composite: CompositeDecoder = decoder.beginStructure(localDesc)
        // In sequential mode every element arrives in declaration order, so each one is read
        // directly and all presence bits are set.
        if (composite.decodeSequentially()) {
            key = composite.decodeStringElement(localDesc, 0)
            displayName = composite.decodeStringElement(localDesc, 1)
            type = composite.decodeIntElement(localDesc, 2)
            flags = Int.MAX_VALUE
        } else {
            while (true) {
                // Elements can come in any order until -1 ends the structure, and each one sets
                // its own bit. For example, reading only key and type gives flags 0x0001 or 0x0004
                // = 5. Any other index throws.
                val i = composite.decodeElementIndex(localDesc)
                if (i == -1) {
                    break
                }
                when (i) {
                    0 -> {
                        key = composite.decodeStringElement(localDesc, 0)
                        flags = flags or 0x0001
                    }
                    1 -> {
                        displayName = composite.decodeStringElement(localDesc, 1)
                        flags = flags or 0x0002
                    }
                    2 -> {
                        type = composite.decodeIntElement(localDesc, 2)
                        flags = flags or 0x0004
                    }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        composite.endStructure(localDesc)
        return ServiceEndpoint(flags, key, displayName, type, null)
    }

    init {
        // The second addElement argument marks an element as optional: the first two elements are
        // optional and the third is required.
        val localDesc = PluginGeneratedSerialDescriptor(strings[2], this, 3)
        localDesc.addElement(strings[5], true)
        localDesc.addElement(strings[4], true)
        localDesc.addElement(strings[1], false)
        descriptor = localDesc
    }

    // The string table is stored as two XOR-encoded blocks of length-prefixed pieces
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(7)
        var count = 0
        // Each triple holds the encoded text, the length of its first piece and the block's XOR
        // key.
        val blocks = arrayOf(Triple("", 7, 34), Triple("", 11, 15))
        for ((encoded, firstLength, key) in blocks) {
            var pieceLength = firstLength
            var offset = 0
            while (true) {
                table[count++] = decode(key, unmask(encoded.substring(offset, offset + pieceLength)))
                offset += pieceLength
                if (offset >= encoded.length) {
                    break
                }
                // After every piece, the code of one char gives the length of the next piece.
                pieceLength = encoded[offset].code
                offset++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun unmask(piece: String): CharArray {
        val chars = piece.toCharArray()
        // Only one-char pieces get an extra XOR with 0x72.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x72).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles over seven values by position and is combined with the block key.
            val mask = when (i % 7) {
                0 -> 67
                1 -> 91
                2 -> 34
                3 -> 38
                4 -> 21
                5 -> 101
                else -> 114
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning returns the JVM's canonical instance of the decoded text.
        return String(chars).intern()
    }
}
