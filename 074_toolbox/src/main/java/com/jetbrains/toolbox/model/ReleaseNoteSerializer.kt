/*
 * Reads and writes ReleaseNote as a structure of two elements, html and link, in that order. The
 * strings table is initialised before the init block because it is declared first, and the init
 * block then builds the descriptor from it. serialize opens a composite encoder, delegates the
 * fields to ReleaseNote.write, then closes the encoder. deserialize reads the elements either in
 * fixed order or by index, tracks which ones arrived in a bit mask, and passes that mask to
 * ReleaseNote's secondary constructor.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.a.Ii
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju

public object ReleaseNoteSerializer : Ju<ReleaseNote> {
    /**
     * Assigned in init, after strings has been initialised.
     */
    override val descriptor: Im

    private val strings: Array<String> = buildStrings()

    // Decodes the string table: two blocks of length-prefixed chunks, each block with its own key.
    private fun buildStrings(): Array<String> {
        // Six slots, matching the chunk count of both blocks together.
        val result = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var key = 50
        var chunkLength = 9
        var index = -1
        var lastBlock = false
        while (true) {
            index++
            result[count++] = decode(key, toChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < encoded.length) {
                chunkLength = encoded[index].code
            } else if (lastBlock) {
                break
            } else {
                // Second block: key 1, first length 7. The next time the text runs out, lastBlock
                // ends the loop.
                encoded = ""
                key = 1
                chunkLength = 7
                index = -1
                lastBlock = true
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra xor.
            chars[0] = (chars[0].code xor 0x4f).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 68
                1 -> 82
                2 -> 125
                3 -> 28
                4 -> 35
                5 -> 80
                else -> 79
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // The element count of 2 matches the two a calls that follow. Their order fixes html as
        // index 0 and link as index 1.
        descriptor = JQ(strings[1], this, 2).also {
            it.a(strings[0], true)
            it.a(strings[2], true)
        }
    }

    public override fun serialize(encoder: I1, obj: ReleaseNote) {
        // The structure must be closed with a after write, so the two calls must stay in this
        // order.
        encoder.b(descriptor).also {
            ReleaseNote.write(obj, it, descriptor)
            it.a(descriptor)
        }
    }

    public override fun deserialize(decoder: IZ) = decoder.e(descriptor).run {
        var seen = 0
        var html: String? = null
        var link: Link? = null
        // When b() returns true, both elements are read in index order without the index loop.
        if (b()) {
            html = b(descriptor, 0, J7)
            link = b(descriptor, 1, LinkSerializer)
            // Int.MAX_VALUE sets every low bit, so the constructor treats both fields as present.
            seen = Int.MAX_VALUE
        } else {
            loop@while (true) {
                // -1 ends the loop. Any index other than 0 or 1 throws bo with that index.
                val index = b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        // The current html is passed in, and whatever b returns replaces it, so a
                        // repeated element keeps the later read.
                        html = b(descriptor, 0, J7, html)
                        seen = seen or 1
                    }
                    1 -> {
                        link = b(descriptor, 1, LinkSerializer, link)
                        seen = seen or 2
                    }
                    else -> throw bo(index)
                }
            }
        }
        // Ends the composite read before the object is built.
        a(descriptor)
        ReleaseNote(seen, html, link, null)
    }

    // Serializers of the elements, in descriptor order; both elements are nullable.
    public override fun a(): Array<H5<*>> = arrayOf<H5<*>>(Ii.a(J7), Ii.a(LinkSerializer))
}
