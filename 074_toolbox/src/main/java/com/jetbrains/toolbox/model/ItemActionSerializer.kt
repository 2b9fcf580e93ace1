/*
 * Maps each ItemAction to and from its position in ItemAction.values(), so the serialized form is
 * a single integer rather than a name. A descriptor with four named entries is built once in init
 * from a decoded string table, and serialize and deserialize both pass it along with the ordinal.
 * The table must be filled before init runs, which holds because property initializers and init
 * blocks run in declaration order and strings is declared first.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.c.I1
import c.b.c.IZ
import c.b.d.JQ
import c.b.d.JR
import c.b.d.Ju

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN,
)
object ItemActionSerializer : Ju<ItemAction> {
    private val strings: Array<String> = decodeAll()

    override val descriptor: Im

    init {
        // The 4 given to JR matches the four a calls that follow, which use table slots 6, 2, 1
        // and 4 rather than table order.
        val builder: JQ = JR(strings[5], 4)
        builder.a(strings[6], false)
        builder.a(strings[2], false)
        builder.a(strings[1], false)
        builder.a(strings[4], false)
        descriptor = builder
    }

    override fun serialize(encoder: I1, value: ItemAction) {
        // Writes value.ordinal, so reordering the ItemAction constants changes what existing
        // encoded data decodes to.
        encoder.b(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: IZ): ItemAction {
        // The integer from decoder.d indexes values() directly, so any value outside 0 until
        // values().size throws ArrayIndexOutOfBoundsException.
        return ItemAction.values()[decoder.d(descriptor)]
    }

    override fun a(): Array<H5<*>> {
        // Returns an empty array, so there are no child element serializers.
        return arrayOf()
    }

    // Decodes the string table, stored as two blocks of length-prefixed chunks
    private fun decodeAll(): Array<String> {
        // Holds eight slots, and the cast at the end assumes every slot was filled.
        val result = arrayOfNulls<String>(8)
        var count = 0
        var segment = ""
        var length = segment.length
        var chunk = 5
        var key = 32
        var index = -1
        var lastSegment = false
        // Each pass decodes one chunk of chunk chars after index, then reads the next chunk's
        // length from the char that follows it. When a block runs out, the second block is loaded
        // once with its own first length (7) and key (70), and the loop ends after that block.
        while (true) {
            index++
            result[count++] = decodeString(key, decodeChars(segment.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = segment[index].code
                continue
            }
            if (lastSegment) break
            segment = ""
            length = segment.length
            chunk = 7
            key = 70
            index = -1
            lastSegment = true
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-char chunks get this extra xor with 0x78 before the general decode.
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles with period 7 over positions. With key 32, position 0 is xored with
            // 32 xor 85 = 117 and position 1 with 32 xor 3 = 35.
            val mask = when (i % 7) {
                0 -> 85
                1 -> 3
                2 -> 105
                3 -> 18
                4 -> 86
                5 -> 6
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
