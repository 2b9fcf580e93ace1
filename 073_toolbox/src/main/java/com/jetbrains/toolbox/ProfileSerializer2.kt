/*
 * Converts TextPayload values to and from an encoder or decoder, using a descriptor that has a
 * single element. The object's init builds a five-entry string table and creates that descriptor
 * from two of its entries. serialize opens a structure, lets TextPayload.write fill it, and then
 * closes it. deserialize reads element 0 into a string and records in a bit mask which fields were
 * read. It passes the mask and the string to TextPayload.
 */
package com.jetbrains.toolbox

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ProfileSerializer2 : GT<TextPayload> {
    override val descriptor: FL

    init {
        // Decodes the packed string table.
        val ss = arrayOfNulls<String>(5)
        var count = 0
        var source = ""
        var partLength = 11
        var pos = -1
        var key = 22
        var secondPass = false
        while (true) {
            pos++
            ss[count++] = decodeString(key, prepareChars(source.substring(pos, pos + partLength)))
            pos += partLength
            if (pos < source.length) {
                partLength = source[pos].code
                continue
            }
            if (secondPass) break
            source = ""
            partLength = 24
            pos = -1
            key = 3
            secondPass = true
        }
        val strings = ss as Array<String>
        // He receives one decoded name, this object and the number 1; one element is then added
        // under another decoded name.
        val he = He(strings[3], this, 1)
        he.a(strings[0], false)
        descriptor = he
    }

    override fun b(): Array<Ft<*>> = GU.a(this)

    override fun serialize(encoder: Gp, value: TextPayload) {
        // All writes must happen between this opening call and output.a, which ends the structure.
        val output = encoder.b(descriptor)
        TextPayload.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Gn): TextPayload {
        // The os value changes only when reading stops. When it is non-null, the sequential branch
        // returns at once. When it is null, the loop stops right after element 0.
        val os: String? = Environment.getName()
        var i = 0
        var s: String? = null
        val input = decoder.e(descriptor)
        run {
            if (input.b()) {
                s = input.i(descriptor, 0)
                // In sequential mode every mask bit is set (0x7fffffff), not just bit 1 as in the
                // index loop.
                i = 0x7fffffff
                if (os != null) return@run
            }
            // Reads indices until -1. Index 0 sets s and bit 1, and any other index throws bn
            // carrying that index.
            render@ while (true) {
                val index = input.b(descriptor)
                when (index) {
                    -1 -> break@render
                    0 -> {
                        s = input.i(descriptor, 0)
                        i = i or 1
                        if (os == null) break@render
                    }
                    else -> throw bn(index)
                }
            }
        }
        // The structure is ended before the result is built, and the third TextPayload argument is
        // always null.
        input.a(descriptor)
        return TextPayload(i, s, null)
    }

    override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(Hv.b)

    /**
     * Only a one-char segment gets this extra XOR.
     */
    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        return chars
    }

    /**
     * The key is combined with a mask that repeats every seven positions, so index 9 uses the same
     * mask as index 2.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 90
                1 -> 94
                2 -> 5
                3 -> 24
                4 -> 4
                5 -> 17
                else -> 115
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
