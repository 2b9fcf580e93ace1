/*
 * Serializes ActivateApplication with kotlinx.serialization as a structure of three elements: two
 * strings at indices 0 and 1 and a nullable JsonObject at index 2. Writing delegates to
 * ActivateApplication.write$Self between beginStructure and endStructure. Reading gathers the
 * elements into locals, sets bits in seen1 for each one read and passes all of them to the
 * ActivateApplication constructor. The descriptor's names come from a string table decoded in
 * init, and the value of BuildFlags.mask() decides which reading path runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

@Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
)
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
public object JsonRecordSerializer : GeneratedSerializer<ActivateApplication> {
    /**
     * Decoded in init; index 2 is the serial name, and indices 1, 0 and 4 name elements 0, 1 and
     * 2.
     */
    private val strings: Array<String>

    /**
     * Built once in init; the element indices used by serialize and deserialize follow its
     * addElement order.
     */
    override val descriptor: SerialDescriptor

    override fun serialize(encoder: Encoder, value: ActivateApplication) {
        val feb: CompositeEncoder = encoder.beginStructure(this.descriptor)
        ActivateApplication.`write$Self`(value, feb, this.descriptor)
        feb.endStructure(this.descriptor)
    }

    override fun deserialize(decoder: Decoder): ActivateApplication {
        // Bits 1, 2 and 4 mark elements 0, 1 and 2, so reading elements 0 and 2 gives seen1 = 5.
        var seen1: Int = 0
        val mask: Int = BuildFlags.mask()
        var localthrow: String? = null
        var localactual: String? = null
        var localselected: JsonObject? = null
        val feb: CompositeDecoder = decoder.beginStructure(this.descriptor)
        var decodedSequentially = false
        // In sequential mode all three elements are read in order, and the result is kept only
        // when mask is nonzero; with mask 0 the index loop runs afterwards.
        if (feb.decodeSequentially()) {
            localthrow = feb.decodeStringElement(this.descriptor, 0)
            localactual = feb.decodeStringElement(this.descriptor, 1)
            // The nullable read can leave localselected null, which matches the nullable child
            // serializer.
            localselected = feb.decodeNullableSerializableElement(this.descriptor, 2, JsonObjectSerializer)
            seen1 = Integer.MAX_VALUE
            decodedSequentially = mask != 0
        }
        if (!decodedSequentially) {
            loop@ while (true) {
                // -1 ends the loop, and any index above 2 throws UnknownFieldException.
                val index = feb.decodeElementIndex(this.descriptor)
                when (index) {
                    -1 -> break@loop
                    0, 1, 2 -> {}
                    else -> throw UnknownFieldException(index)
                }
                // With the mask cleared, an element falls through to the reads of the following ones
                if (index == 0) {
                    localthrow = feb.decodeStringElement(this.descriptor, 0)
                    seen1 = seen1 or 1
                    if (mask != 0) {
                        continue@loop
                    }
                }
                if (index <= 1) {
                    localactual = feb.decodeStringElement(this.descriptor, 1)
                    seen1 = seen1 or 2
                    if (mask != 0) {
                        continue@loop
                    }
                }
                // The value read so far is passed as the previous value for element 2.
                localselected = feb.decodeNullableSerializableElement(this.descriptor, 2, JsonObjectSerializer, localselected)
                seen1 = seen1 or 4
                if (mask == 0) {
                    break@loop
                }
            }
        }
        feb.endStructure(this.descriptor)
        // seen1 travels with the values so the constructor can see which elements were read.
        return ActivateApplication(seen1, localthrow, localactual, localselected, null)
    }

    /**
     * Order matches the element indices, and element 2's serializer is wrapped with nullable.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, JsonObjectSerializer.nullable)

    /**
     * Only a one-character chunk is altered, by XOR with 0x60; longer chunks keep their
     * characters.
     */
    private fun toXorChars(string: String): CharArray {
        val charArray = string.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 0x60).toChar()
        }
        return charArray
    }

    /**
     * Each character is XORed with index and with the table entry at i % 7, so position 9 uses
     * entry 2, and the decoded text is interned.
     */
    private fun decodeString(index: Int, chars: CharArray): String {
        var imod: Int
        var current: Char
        for (i in 0 until chars.size) {
            current = chars[i]
            imod = i % 7
            current = (current.code xor (index xor
                    intArrayOf(
                            91,
                            9,
                            55,
                            40,
                            92,
                            27,
                            96
                    )[imod])).toChar()
            chars[i] = current
        }
        return String(chars).intern()
    }

    /**
     * Same chunk walk as the other serializers: skip the length position, decode chunkLength
     * characters with key and store them. After the first part is used up, the walk restarts on
     * the second part with key 107 and length 7, and it stops when that part ends. Up to seven
     * results fit in decoded.
     */
    init {
        // Decodes the packed string table: two packed parts, each made of length-prefixed chunks
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        var packed = ""
        var packedLength = "".length
        var chunkLength = 7
        var position = -1
        var key = 70
        var lastPart = false
        while (true) {
            position++
            decoded[count++] = decodeString(key, toXorChars(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < packedLength) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPart) {
                break
            }
            packed = ""
            packedLength = "".length
            chunkLength = 7
            position = -1
            key = 107
            lastPart = true
        }
        // The unchecked cast expects every slot of decoded to hold a string.
        strings = decoded as Array<String>
        val feb: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[2],
                this, 3)
        feb.addElement(strings[1], false)
        feb.addElement(strings[0], false)
        // Only element 2 is marked optional (true), so it may be missing from the input.
        feb.addElement(strings[4], true)
        this.descriptor = feb
    }
}
