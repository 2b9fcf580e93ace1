/*
 * Writes and reads ConfigEntry values element by element under a three-element descriptor built
 * once in init. Index 0 is source via ArSerializer, index 1 is target via DescriptorSerializer and
 * index 2 is name. This order must stay the same in the descriptor, in a(), in
 * ConfigEntry.writeSelf and in deserialize. Reading gathers the fields and a presence mask, and
 * ConfigEntry's mask constructor then checks for missing fields.
 */
package com.jetbrains.toolbox.model

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv

object ConfigEntrySerializer : Ju<ConfigEntry> {
    override val descriptor: Im
    init {
        val strings = decodeStrings()
        // Declared with three elements, followed by exactly three a calls in index order 0 to 2.
        val generated = JQ(strings[2], this, 3)
        generated.a(strings[1], false)
        generated.a(strings[3], false)
        generated.a(strings[4], false)
        descriptor = generated
    }

    /**
     * Element serializers are listed in index order, matching the descriptor.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf(ArSerializer, DescriptorSerializer, J7.b)
    }

    override fun b(): Array<H5<*>> {
        return Jv.a(this)
    }

    override fun serialize(encoder: I1, value: ConfigEntry) {
        val desc = descriptor
        // writeSelf runs between encoder.b and output.a, so all three elements are written before
        // output.a is called.
        val output = encoder.b(desc)
        ConfigEntry.writeSelf(value, output, desc)
        output.a(desc)
    }

    override fun deserialize(decoder: IZ): ConfigEntry {
        var bitMask0 = 0
        var source: ItemAction? = null
        var target: Item? = null
        var name: String? = null
        val desc = descriptor
        var input: IU = decoder.e(desc)
        // When input.b() is true, the elements are read once in fixed order and the mask is set to
        // 0x7FFFFFFF, so every bit ConfigEntry checks is already set.
        if (input.b()) {
            source = input.a(desc, 0, ArSerializer) as ItemAction?
            target = input.a(desc, 1, DescriptorSerializer) as Item?
            name = input.i(desc, 2)
            bitMask0 = 0x7FFFFFFF
        } else {
            // Otherwise indices arrive in whatever order input.b(desc) returns them, and each case
            // records its bit. Reading only 0 and 2 leaves a mask of 1 or 4 = 5, and ConfigEntry
            // then throws at the target check.
            loop@while (true) {
                when (val index = input.b(desc)) {
                    // no more elements
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        // The earlier value is passed in; a repeated index overwrites the field
                        // while its bit stays set.
                        source = input.a(desc, 0, ArSerializer, source) as ItemAction?
                        bitMask0 = bitMask0 or (1 shl 0)
                    }
                    1 -> {
                        target = input.a(desc, 1, DescriptorSerializer, target) as Item?
                        bitMask0 = bitMask0 or (1 shl 1)
                    }
                    2 -> {
                        name = input.i(desc, 2)
                        bitMask0 = bitMask0 or (1 shl 2)
                    }
                    else -> throw bo(index)
                }
            }
        }

        // Called once after the fields are read, on both paths.
        input.a(desc)
        // null goes in the marker slot; missing fields are caught by the mask checks in that
        // constructor.
        return ConfigEntry(bitMask0, source, target, name, null)
    }

    private fun decodeStrings(): Array<String> {
        val strings = arrayOfNulls<String>(7)
        // Seven slots are filled in two runs, the second starting where the first stopped; slots 1
        // to 4 feed the descriptor.
        val count = decodeBlob("", 7, 19, strings, 0)
        decodeBlob("", 5, 104, strings, count)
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

    private fun prepareChars(str: String): CharArray {
        var i = 0
        val chars = str.toCharArray()
        if (chars.size < 2) {
            chars[i] = (chars[i].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decodeString(_key: Int, chars: CharArray) : String =
                String(chars.mapIndexed { index, c ->
                    val key = _key xor when(index % 7) {
                        0 -> 109
                        1 -> 68
                        2 -> 63
                        3 -> 26
                        4 -> 76
                        5 -> 32
                        else -> 21
                    }
            (c.code xor key).toChar()
        }.toCharArray()).intern()
}
