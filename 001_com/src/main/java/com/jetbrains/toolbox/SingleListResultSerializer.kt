// Plugin-generated internals of the serialization library are used directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationChannelSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializes and deserializes ReorderManuallyInstalledTools as a structure with one element: a
 * list whose items go through ApplicationChannelSerializer. The init block builds the descriptor
 * from names produced by xorDecodeChars and decodeString. Both serialize and deserialize open and
 * close their structure with that descriptor. Encoding is handed to
 * ReorderManuallyInstalledTools.writeSelf, while decoding collects the list plus a bit mask of
 * read elements and passes both to the type's constructor.
 */
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
public object SingleListResultSerializer : GeneratedSerializer<ReorderManuallyInstalledTools> {
    public override val descriptor: SerialDescriptor

    /**
     * Only a one-character segment is changed, by XOR with 25. Longer segments come back as they
     * are, leaving all the work to decodeString.
     */
    private fun xorDecodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code.xor(25)).toChar()
        }
        return cs
    }

    /**
     * Rewrites cs in place. Each character is XORed with the key i combined by XOR with a table
     * value picked by its position modulo 7, so positions 0 and 7 use the same value. The copies
     * such as cs2 and i4 do not affect the result.
     */
    private fun decodeString(i: Int, cs: CharArray): String {
        var length = cs.size
        val cs1 = cs
        val i1 = i
        var i2 = 0
        while (true) {
            val i3 = length
            val cs2 = cs1
            val i4 = i1
            length = i3
            if (i3 <= i2) {
                break
            }
            val cs3 = cs1
            val i5 = i1
            val i6 = i2
            val c1 = cs3[i6]
            val i7 = when (i2.rem(7)) {
                0 -> 99
                1 -> 96
                2 -> 37
                3 -> 47
                4 -> 20
                5 -> 122
                else -> 25
            }
            cs3[i6] = (c1.code.xor(i5.xor(i7))).toChar()
            i2 += 1
        }
        // Interning returns the JVM's pooled instance, so equal names share one String object.
        return (String(cs1) as java.lang.String).intern()
    }

    public override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    public override fun serialize(encoder: Encoder, value: ReorderManuallyInstalledTools) {
        val s: CompositeEncoder = encoder.beginStructure(descriptor)
        ReorderManuallyInstalledTools.writeSelf(value, s, descriptor)
        s.endStructure(descriptor)
    }

    /**
     * Whether Guard.stringCache returns null decides two things: if the index loop runs after a
     * sequential pass, and whether it stops after its first element.
     */
    public override fun deserialize(decoder: Decoder): ReorderManuallyInstalledTools {
        val ss = Guard.stringCache()
        val ss1 = ss
        var i = 0
        var list: List<Any>? = null
        val g: CompositeDecoder = decoder.beginStructure(descriptor)
        var skip = false
        if (g.decodeSequentially()) {
            list = g.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ApplicationChannelSerializer))
            // A sequential decoder supplies every element, so all bits of the presence mask are
            // set.
            i = Int.MAX_VALUE
            if (ss1 == null) {
                skip = true
            }
        }
        while (!skip) {
            val b1 = g.decodeElementIndex(descriptor)
            // -1 is CompositeDecoder.DECODE_DONE: no more elements in this structure.
            if (b1 == -1) break
            if (b1 != 0) throw UnknownFieldException(b1)
            list = g.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ApplicationChannelSerializer), list)
            // Bit 1 records that element 0 was read, so a list read through this loop gives a mask
            // of 1.
            i = i or 1
            // With a non-null cache value the loop ends after one element instead of waiting for
            // DECODE_DONE.
            if (ss1 != null) break
        }
        g.endStructure(descriptor)
        return ReorderManuallyInstalledTools(i, list, null)
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(ArrayListSerializer(ApplicationChannelSerializer))
    }

    init {
        val ss = Array(5) { "" }
        var i = 0
        var s = ""
        var length = "".length
        var c1 = 29
        var i1 = -1
        var i2 = 13
        var i3 = -1
        // i1 moves from -1 to 0, so the first segment starts at offset 0 with the length 29 given
        // directly.
        i1++
        var s1 = s.substring(i1, i1 + c1)
        while (true) {
            val s2 = decodeString(i2, xorDecodeChars(s1))
            ss[i++] = s2
            // Every later segment is preceded by one character whose code is its length. After
            // this step i1 points at that character.
            i1 += c1
            if (i1 < length) {
                c1 = s[i1].code
            } else if (i3 == -1) {
                // switch to the second part of the string table
                s = ""
                // The second part has its own first length, 8, and key 4. Setting i3 to 0 makes
                // the next exhaustion end the loop.
                length = "".length
                c1 = 8
                i1 = -1
                i2 = 4
                i3 = 0
            } else {
                break
            }
            i1++
            s1 = s.substring(i1, i1 + c1)
        }
        val generatedDescriptor = PluginGeneratedSerialDescriptor(ss[0], this, 1)
        // false marks the element as not optional.
        generatedDescriptor.addElement(ss[3], false)
        descriptor = generatedDescriptor
    }
}
