/*
 * Converts ProjectInfo values to and from a seven-element kotlinx.serialization structure. Element
 * names come from a string table built once when the object initializes, and the descriptor and
 * childSerializers share one index order. Writing is handed to ProjectInfo.writeSelf. Reading
 * gathers each element into a local, records the seen ones in a bit mask and passes both to the
 * ProjectInfo constructor, and a non-null AppManifest.getGuard() changes how elements are walked.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""))
object ReleaseInfoSerializer : GeneratedSerializer<ProjectInfo> {

    /**
     * Must stay declared above descriptor, since object properties initialize in declaration order
     * and descriptor reads this table.
     */
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = run {
        val table = arrayOfNulls<String>(11)
        var count = 0
        // Two encrypted blocks of length-prefixed entries; the first entry length of each block is given here
        var block = ""
        var blockLength = "".length
        var entryLength = '\u000b'.code
        var position = -1
        var key = 83
        var lastBlock = false
        // Each pass decodes one entry at position, then takes the next entry's length from the
        // character after it; the second block is loaded once and lastBlock ends the loop at its
        // end.
        while (true) {
            position++
            val entry = block.substring(position, position + entryLength)
            table[count++] = decode(key, decodeChars(entry))
            position += entryLength
            if (position < blockLength) {
                entryLength = block[position].code
            } else if (lastBlock) {
                break
            } else {
                block = ""
                blockLength = "".length
                entryLength = '\u0007'.code
                position = -1
                key = 60
                lastBlock = true
            }
        }
        table as Array<String>
    }

    /**
     * The seven elements are added in index order 0 to 6, all non-optional, but take table entries
     * out of sequence: element 1 uses entry 6, element 2 entry 0.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(stringTable[10], this, 7).apply {
        addElement(stringTable[3], false)
        addElement(stringTable[6], false)
        addElement(stringTable[0], false)
        addElement(stringTable[7], false)
        addElement(stringTable[4], false)
        addElement(stringTable[5], false)
        addElement(stringTable[8], false)
    }

    /**
     * Positions must match the indices used when reading and writing: index 4 is the Long and
     * index 5 the RepoSpec list.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            BooleanSerializer,
            StringSerializer,
            LongSerializer,
            ArrayListSerializer(RepoSpecSerializer),
            StringSerializer
        )
    }

    /**
     * endStructure must follow writeSelf so the format closes the object it opened.
     */
    override fun serialize(encoder: Encoder, value: ProjectInfo) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        ProjectInfo.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    /**
     * Locals keep their defaults for any element never read, and that element's mask bit stays
     * clear.
     */
    override fun deserialize(decoder: Decoder): ProjectInfo {
        var mask = 0
        val guard = AppManifest.getGuard()
        var firstText: String? = null
        var secondText: String? = null
        var flag = false
        var thirdText: String? = null
        var number = 0L
        var entries: List<RepoSpec>? = null
        var lastText: String? = null
        val compositeDecoder = decoder.beginStructure(descriptor)
        var sequential = false
        // A sequential format supplies all seven elements in index order, so no indices are
        // requested.
        if (compositeDecoder.decodeSequentially()) {
            firstText = compositeDecoder.decodeStringElement(descriptor, 0)
            secondText = compositeDecoder.decodeStringElement(descriptor, 1)
            flag = compositeDecoder.decodeBooleanElement(descriptor, 2)
            thirdText = compositeDecoder.decodeStringElement(descriptor, 3)
            number = compositeDecoder.decodeLongElement(descriptor, 4)
            entries = compositeDecoder.decodeSerializableElement(descriptor, 5, ArrayListSerializer(RepoSpecSerializer))
            lastText = compositeDecoder.decodeStringElement(descriptor, 6)
            mask = Int.MAX_VALUE
            // With a non-null guard the indexed loop still runs afterwards and can overwrite
            // values read here.
            sequential = guard == null
        }
        if (!sequential) {
            loop@ while (true) {
                // -1 is CompositeDecoder.DECODE_DONE, meaning no elements remain.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index == -1) {
                    break
                }
                if (index !in 0..6) {
                    throw UnknownFieldException(index)
                }
                // Without a guard only the requested element is read, otherwise every element from it on
                var element = index
                while (true) {
                    when (element) {
                        0 -> {
                            firstText = compositeDecoder.decodeStringElement(descriptor, 0)
                            // Each element sets bit 1 shl index; reading elements 0 and 5 gives
                            // mask 1 or 32 = 33.
                            mask = mask or 1
                        }
                        1 -> {
                            secondText = compositeDecoder.decodeStringElement(descriptor, 1)
                            mask = mask or 2
                        }
                        2 -> {
                            flag = compositeDecoder.decodeBooleanElement(descriptor, 2)
                            mask = mask or 4
                        }
                        3 -> {
                            thirdText = compositeDecoder.decodeStringElement(descriptor, 3)
                            mask = mask or 8
                        }
                        4 -> {
                            number = compositeDecoder.decodeLongElement(descriptor, 4)
                            mask = mask or 16
                        }
                        5 -> {
                            // The earlier list is passed as the old value so a repeated element is
                            // merged by the list serializer.
                            entries = compositeDecoder.decodeSerializableElement(descriptor, 5, ArrayListSerializer(RepoSpecSerializer), entries)
                            mask = mask or 32
                        }
                        6 -> {
                            lastText = compositeDecoder.decodeStringElement(descriptor, 6)
                            mask = mask or 64
                        }
                    }
                    if (guard == null) {
                        continue@loop
                    }
                    // Reaching the last element ends decoding with no further decodeElementIndex
                    // call.
                    if (element == 6) {
                        break@loop
                    }
                    element++
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        return ProjectInfo(mask, firstText, secondText, flag, thirdText, number, entries, lastText, null)
    }

    /**
     * Only single-character entries get an extra XOR with 84; longer ones pass through unchanged.
     */
    private fun decodeChars(str: String): CharArray {
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 84).toChar()
        }
        return chars
    }

    /**
     * XORs each character with key xor a salt chosen by index modulo 7, so index 8 reuses the
     * position-1 salt 39; results are interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
        val length = chars.size
        var index = 0
        while (true) {
            if (length <= index) {
                return String(chars).intern()
            }
            val current = chars[index]
            val position = index % 7
            // 84 serves position 6, the only case no branch sets.
            var salt = 84
            if (position == 0) {
                salt = 101
            } else if (position == 1) {
                salt = 39
            } else if (position == 2) {
                salt = 13
            } else if (position == 3) {
                salt = 24
            } else if (position == 4) {
                salt = 70
            } else if (position == 5) {
                salt = 96
            }
            chars[index] = (current.code xor (key xor salt)).toChar()
            ++index
        }
    }

}
