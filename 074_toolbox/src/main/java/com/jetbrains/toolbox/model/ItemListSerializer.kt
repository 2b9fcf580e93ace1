/*
 * Writes and reads FeedGroups values that carry a single element at index 0, a List of
 * ConfigEntry. Each list item goes through ConfigEntrySerializer passed to I5. Writing is
 * delegated to FeedGroups.writeSelf, and reading collects the list plus a presence mask that is
 * handed to the FeedGroups mask constructor.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.I5
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

object ItemListSerializer : Ju<FeedGroups> {
    override val descriptor: Im
    init {
        val strings = decodeStrings()
        // Declared with one element, matching the single a call below and index 0 in deserialize.
        val generated = JQ(strings[0], this, 1)
        generated.a(strings[3], true)
        descriptor = generated
    }

    override fun a(): Array<H5<*>> {
        // A new I5 is built on each call; deserialize builds its own the same way.
        return arrayOf(I5(ConfigEntrySerializer))
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    override fun serialize(encoder: I1, value: FeedGroups) {
        val desc = descriptor
        // FeedGroups.writeSelf fills output before output.a is called.
        val output = encoder.b(desc)
        FeedGroups.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: IZ): FeedGroups {
        var bitMask0 = 0
        var entries: List<ConfigEntry>? = null
        val desc = descriptor
        var input: IU = decoder.e(desc)
        // On the input.b() path the list is read once and the mask gets every bit set through
        // 0x7FFFFFFF.
        if (input.b()) {
            entries = input.a(desc, 0, I5(ConfigEntrySerializer)) as List<ConfigEntry>?
            bitMask0 = 0x7FFFFFFF
        } else {
            // Otherwise the loop accepts only index 0. A repeat passes the earlier list back in
            // and replaces it, and any other index throws bo.
            loop@while (true) {
                when (val index = input.b(desc)) {
                    // no more elements
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        entries = input.a(desc, 0, I5(ConfigEntrySerializer), entries) as List<ConfigEntry>?
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    else -> throw bo(index)
                }
            }
        }

        input.a(desc)
        // The mask is 0, 1 or 0x7FFFFFFF here, and null goes in the marker slot.
        return FeedGroups(bitMask0, entries, null)
    }

    private fun decodeStrings(): Array<String> {
        val strings = arrayOfNulls<String>(5)
        // Five slots are filled in two runs, the second starting at the count the first returns;
        // slots 0 and 3 name the descriptor and its element.
        val count = decodeBlob("", 26, 94, strings, 0)
        decodeBlob("", 7, 17, strings, count)
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    // Splits a blob into length-prefixed segments and decodes each one into the array
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            out[count++] = decodeString(key, prepareChars(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) {
                return count
            }
            length = blob[pos].code
            pos++
        }
    }

    /**
     * Characters are XORed with the key combined with one of seven values chosen by index % 7, so
     * the pattern repeats every seven characters.
     */
    private fun decodeString(_key: Int, chars: CharArray) : String =
                String(chars.mapIndexed { index, c ->
                    val key = _key xor when(index % 7) {
                        0 -> 44
                        1 -> 91
                        2 -> 87
                        3 -> 50
                        4 -> 114
                        5 -> 46
                        else -> 41
                    }
            (c.code xor key).toChar()
        }.toCharArray()).intern()

    private fun prepareChars(str: String): CharArray {
        var i = 0
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[i] = (chars[i].code xor 0x29).toChar()
        }
        return chars
    }
}
