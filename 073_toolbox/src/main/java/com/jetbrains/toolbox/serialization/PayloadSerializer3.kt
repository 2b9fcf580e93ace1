/*
 * PayloadSerializer3 is the serializer object for Payload. Its descriptor names the type and two
 * elements, and the position of each element gives the index (0 for label, 1 for link) that both
 * write$Self and deserialize rely on. serialize delegates the field writes to Payload.write$Self
 * between opening and closing the structure. deserialize either reads both fields in order, or
 * loops over the element indices that the decoder reports, and it builds a new Payload from
 * whatever fields were read. Fields that never appear stay null.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object PayloadSerializer3 : GT<Payload> {
    private val names = buildNames()

    /**
     * Elements must be added in the same order as the indices used when reading and writing;
     * swapping the two calls would swap which field each index decodes into.
     */
    override val descriptor: FL = run {
        val he = He(names[3], this, 2)
        he.a(names[2], true)
        he.a(names[4], true)
        he
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun serialize(encoder: Gp, value: Payload) {
        // Closing with output.a after write$Self is required so the encoder sees a complete
        // structure.
        val output = encoder.b(this.descriptor)
        Payload.`write$Self`(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): Payload {
        val guard = FlowGuard.getGuard()
        var i = 0
        var label: String? = null
        var link: TextPair? = null
        val input = decoder.e(this.descriptor)
        run sequential@{
            // A decoder that reads all elements in order needs no element indices
            if (input.b()) {
                label = input.b(descriptor, 0, Hv.b) as String?
                link = input.b(descriptor, 1, TextPairSerializer) as TextPair?
                i = Int.MAX_VALUE
                // With a null guard, the sequential read is final and the index loop is skipped.
                if (guard == null) return@sequential
            }
            // Tracing decoder indices 1, 0, -1 with a null guard: the link is read and i becomes
            // 2; then the label is read, i becomes 3 and the loop continues; then -1 ends it.
            loop@ while (true) {
                val elementIndex = input.b(descriptor)
                when (elementIndex) {
                    -1 -> break@loop
                    0 -> {
                        label = input.b(descriptor, 0, Hv.b, label) as String?
                        i = i or 1
                        if (guard == null) continue@loop
                    }
                    // Index 1 falls through to the shared link read below the when block, and an
                    // index outside 0..1 raises bn with that index.
                    1 -> {}
                    else -> throw bn(elementIndex)
                }
                link = input.b(descriptor, 1, TextPairSerializer, link) as TextPair?
                i = i or 2
                if (guard != null) break@loop
            }
        }
        input.a(descriptor)
        return Payload(label, link)
    }

    /**
     * The element serializers are listed in index order, each one wrapped by FH.a, for label and
     * then link.
     */
    override fun a(): Array<Ft<*>> = arrayOf(FH.a(Hv.b), FH.a(TextPairSerializer))

    // The string table is stored in two length-prefixed parts, each decoded with its own key
    private fun buildNames(): Array<String> {
        val strings = arrayOfNulls<String>(6)
        var index = 0
        var off = -1
        var str = ""
        var key = 27
        var n = str.length
        var len = 5
        var lastPart = false
        do {
            val s = str.substring(++off, off + len)
            // This follows the same layout as in Payload, but with six slots, and the first part
            // starts with key 27 and length 5.
            strings[index++] = decodeString(key, toXorChars(s))
            off += len
            if (off < n) {
                len = str[off].code
                continue
            }
            if (lastPart) break
            str = ""
            n = str.length
            key = 112
            len = 4
            off = -1
            lastPart = true
        } while (true)
        return strings as Array<String>
    }

    private fun toXorChars(str: String): CharArray {
        val charArray = str.toCharArray()
        if (charArray.size >= 2) return charArray
        charArray[0] = (charArray[0].toInt() xor 127).toChar()
        return charArray
    }

    private fun decodeString(seed: Int, charArray: CharArray): String {
        for (i in charArray.indices) {
            val mask = when (i % 7) {
                0 -> 11
                1 -> 35
                2 -> 93
                3 -> 108
                4 -> 1
                5 -> 121
                else -> 127
            }
            charArray[i] = (charArray[i].toInt() xor (seed xor mask)).toChar()
        }
        return (String(charArray)).intern()
    }

}
