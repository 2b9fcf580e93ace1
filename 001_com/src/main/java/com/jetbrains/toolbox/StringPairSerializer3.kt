// Plugin-generated internals of the serialization library are used directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializes and deserializes RollbackApplication as a structure of two string elements. init
 * decodes six name segments and uses three of them for the descriptor's serial name and element
 * names. serialize delegates the element writes to RollbackApplication.writeSelf between
 * beginStructure and endStructure. deserialize reads both strings, either sequentially or by
 * reported index, and records which were read in a bit mask passed to the constructor.
 */
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
public object StringPairSerializer3 : GeneratedSerializer<RollbackApplication> {
    public override val descriptor: SerialDescriptor

    private fun xorDecodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        // A segment of one character is XORed with 48. Longer segments are left for decodeString.
        if (cs.size < 2) {
            cs[0] = (cs[0].code.xor(48)).toChar()
        }
        return cs
    }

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
                0 -> 30
                1 -> 51
                2 -> 35
                3 -> 25
                4 -> 17
                5 -> 57
                else -> 48
            }
            // Each character is changed in place by XOR with the key and the table entry for its
            // position modulo 7.
            cs3[i6] = (c1.code.xor(i5.xor(i7))).toChar()
            i2 += 1
        }
        return (String(cs1) as java.lang.String).intern()
    }

    public override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    public override fun serialize(encoder: Encoder, value: RollbackApplication) {
        val s: CompositeEncoder = encoder.beginStructure(descriptor)
        RollbackApplication.writeSelf(value, s, descriptor)
        s.endStructure(descriptor)
    }

    /**
     * The cache value from Guard.stringCache selects the flow. When it is null, each index is read
     * on its own until DECODE_DONE. Otherwise the loop reads from the reported index through
     * element 1 and exits.
     */
    public override fun deserialize(decoder: Decoder): RollbackApplication {
        val ss = Guard.stringCache()
        val ss1 = ss
        var i = 0
        var s: String? = null
        var s1: String? = null
        val g: CompositeDecoder = decoder.beginStructure(descriptor)
        var skip = false
        // In sequential mode both strings arrive in order and the mask becomes Int.MAX_VALUE.
        if (g.decodeSequentially()) {
            s = g.decodeStringElement(descriptor, 0)
            s1 = g.decodeStringElement(descriptor, 1)
            i = Int.MAX_VALUE
            if (ss1 == null) {
                skip = true
            }
        }
        while (!skip) {
            val b1 = g.decodeElementIndex(descriptor)
            if (b1 == -1) break
            when (b1) {
                0 -> {
                    s = g.decodeStringElement(descriptor, 0)
                    i = i or 1
                    // With a non-null cache value, decoding continues into element 1 in the same
                    // pass.
                    if (ss1 == null) continue
                }
                // Index 1 only leads to the shared read of s1 below.
                1 -> {
                }
                else -> throw UnknownFieldException(b1)
            }
            // Element 1 is read either for index 1 or as the fall-through from index 0.
            s1 = g.decodeStringElement(descriptor, 1)
            i = i or 2
            // A null cache value returns to decodeElementIndex. For example, indices 0 then 1
            // build the mask 1, then 3.
            if (ss1 == null) continue
            // Reached only with a non-null cache value, so at most one pass of reads happens.
            break
        }
        g.endStructure(descriptor)
        // Mask bit 1 stands for s and bit 2 for s1. The trailing null fills the last constructor
        // parameter.
        return RollbackApplication(i, s, s1, null)
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer)
    }

    init {
        val ss = Array(6) { "" }
        var i = 0
        var s = ""
        var length = "".length
        // The first segment is 7 characters long with key 62. Each later segment is preceded by
        // its length character.
        var c1 = 7
        var i1 = -1
        var i2 = 62
        var i3 = -1
        i1++
        var s1 = s.substring(i1, i1 + c1)
        while (true) {
            val s2 = decodeString(i2, xorDecodeChars(s1))
            ss[i++] = s2
            i1 += c1
            if (i1 < length) {
                c1 = s[i1].code
            } else if (i3 == -1) {
                // switch to the second part of the string table
                s = ""
                length = "".length
                // The second part keeps length 7 but switches the key to 127. i3 = 0 stops the
                // loop after it.
                c1 = 7
                i1 = -1
                i2 = 127
                i3 = 0
            } else {
                break
            }
            i1++
            s1 = s.substring(i1, i1 + c1)
        }
        // The serial name is the third decoded string, and the element count is 2.
        val generatedDescriptor = PluginGeneratedSerialDescriptor(ss[2], this, 2)
        generatedDescriptor.addElement(ss[1], false)
        // The element added second takes index 1 and is required, since isOptional is false.
        generatedDescriptor.addElement(ss[5], false)
        descriptor = generatedDescriptor
    }
}
