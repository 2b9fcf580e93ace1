/*
 * Converts SearchConfig to and from a two-element structure: element 0 is a LabeledNames handled
 * by LabeledNamesSerializer, element 1 a list handled by SearchEntrySerializer. Its descriptor is
 * built at the end of init from a decoded string table, so both methods depend on init having
 * completed. deserialize gathers the two elements and a presence bitmask and passes them to
 * SearchConfig's marker constructor. serialize wraps SearchConfig.write in beginStructure and
 * endStructure, and decoding follows the same guard-driven element loop as LabeledNamesSerializer.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.SerializationConstructorMarker

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
public object SyncPayloadSerializer : GeneratedSerializer<SearchConfig> {
    private val strings: Array<String>
    /**
     * Assigned in init; both elements are optional, so input missing either still decodes.
     */
    override val descriptor: SerialDescriptor

    /**
     * Same routine as in the other serializers, with its own constant for one-character inputs.
     */
    private fun xorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x16).toChar()
        }
        return cs
    }

    /**
     * Per-character XOR with key XOR a salt cycling every seven positions, using a salt cycle
     * distinct from the other classes'; the result is interned.
     */
    private fun decryptString(key: Int, cs: CharArray): String {
        var length = cs.size
        val buffer = cs
        val seed = key
        var index = 0
        while (true) {
            val remaining = length
            val unusedBuffer = buffer
            val unusedSeed = seed
            length = remaining
            if (remaining <= index) {
                return (String(buffer) as java.lang.String).intern()
            }
            val target = buffer
            val mask = seed
            val position = index
            val current = target[position]
            val salt = when (index % 7) {
                0 -> 108
                1 -> 12
                2 -> 64
                3 -> 14
                4 -> 78
                5 -> 44
                else -> 22
            }
            target[position] = (current.code xor (mask xor salt)).toChar()
            index++
        }
    }

    /**
     * Index 0 nests LabeledNamesSerializer, so the nested value decodes through that object's
     * deserialize; index 1 is a list of SearchEntrySerializer values.
     */
    override public fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        LabeledNamesSerializer,
        ArrayListSerializer(SearchEntrySerializer)
    )

    override public fun deserialize(decoder: Decoder): SearchConfig {
        val descriptor = this.descriptor
        var i = 0
        var labeledNames: LabeledNames? = null
        var list: List<String>? = null
        // Fetched before reading. A null guard lets the loop read elements in any order until -1,
        // while a non-null one stops after the first element 1.
        val guard = AppManifest.getGuard()
        val flowGuard = guard
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        val marker: SerializationConstructorMarker? = null
        // Sequential decoding reads both elements at once and skips the element loop.
        run decoding@{
            // Int.MAX_VALUE marks both elements present; with a null guard, decoding stops here
            // and moves to endStructure.
            if (composite.decodeSequentially()) {
                labeledNames = composite.decodeSerializableElement(descriptor, 0, LabeledNamesSerializer) as LabeledNames?
                list = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(SearchEntrySerializer)) as List<String>?
                i = Int.MAX_VALUE
                if (flowGuard == null) {
                    return@decoding
                }
            }
            elements@ while (true) {
                // -1 ends decoding, 0 reads the nested LabeledNames, 1 falls through to the list
                // read after the when, and any other index throws UnknownFieldException.
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> break@elements
                    0 -> {
                        // Passing the previous value allows a repeated index 0 to be merged with
                        // it.
                        labeledNames = composite.decodeSerializableElement(descriptor, 0, LabeledNamesSerializer, labeledNames) as LabeledNames?
                        i = i or 1
                        if (flowGuard == null) continue@elements
                    }
                    1 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // The decoded list is stored as List<String>?, and bit 2 records that element 1
                // was read.
                list = composite.decodeSerializableElement(descriptor, 1, ArrayListSerializer(SearchEntrySerializer), list) as List<String>?
                i = i or 2
                if (flowGuard != null) break@elements
            }
        }
        // Closes the structure opened above before SearchConfig is built.
        composite.endStructure(descriptor)
        // Example: input with only element 0 gives i = 1, telling the constructor that element 1
        // was absent.
        return SearchConfig(i, labeledNames, list, marker)
    }

    /**
     * The three calls must stay in this order so SearchConfig.write emits inside the open
     * structure.
     */
    override public fun serialize(encoder: Encoder, obj: SearchConfig) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        SearchConfig.write(obj, output, serialDesc)
        output.endStructure(serialDesc)
    }

    /**
     * Same chunk walk as in the other classes, with keys 54 then 99, filling six entries before
     * the descriptor is built.
     */
    init {
        val decoded = Array(6) { "" }
        var i = 0
        var s = ""
        var length = "".length
        var chunkLength = '\u0007'
        var offset = -1
        outer@ while (true) {
            var key = 54
            offset++
            var chunk = s.substring(offset, offset + chunkLength.code)
            var stage = -1
            while (true) {
                val previousStage = stage
                val plain = decryptString(key, xorChars(chunk))
                if (stage == 0) {
                    decoded[i++] = plain
                    offset += chunkLength.code
                    if (offset >= length) {
                        strings = decoded
                        val names = strings
                        // Serial name comes from entry 3 and the element names from entries 5 and
                        // 2; the count 2 matches childSerializers.
                        val generatedDescriptor = PluginGeneratedSerialDescriptor(names[3], this, 2)
                        generatedDescriptor.addElement(names[5], true)
                        generatedDescriptor.addElement(names[2], true)
                        descriptor = generatedDescriptor
                        break@outer
                    }
                    chunkLength = s[offset]
                } else {
                    decoded[i++] = plain
                    offset += chunkLength.code
                    if (offset < length) {
                        chunkLength = s[offset]
                        continue@outer
                    }
                    s = ""
                    length = "".length
                    chunkLength = '\u0005'
                    offset = -1
                }
                key = 99
                offset++
                chunk = s.substring(offset, offset + chunkLength.code)
                stage = 0
            }
        }
    }
}
