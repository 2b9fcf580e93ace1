/*
 * Converts ItemKindJ to and from a two-field form: index 0 is a FeedItem handled by
 * DescriptorSerializer, and index 1 is a ConfirmDialogConfig handled by
 * ConfirmDialogConfigSerializer. The descriptor takes its names from the string table, so strings
 * must be initialized before descriptor, which their declaration order ensures.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IX
import c.b.c.IZ
import c.b.d.JQ
import c.b.d.Ju
import com.jetbrains.toolbox.model.ConfirmDialogConfig
import com.jetbrains.toolbox.model.ConfirmDialogConfigSerializer
import com.jetbrains.toolbox.model.DescriptorSerializer
import com.jetbrains.toolbox.model.FeedItem

internal object PayloadSerializer4 : Ju<ItemKindJ> {
    // Encoded string table, decoded once when the object is initialized.
    private val strings: Array<String> = buildTable()

    /**
     * Two entries are added, matching the count 2 passed to JQ, and their order sets the field
     * indices used in deserialize.
     */
    override val descriptor: Im = JQ(strings[2], this, 2).also {
        it.a(strings[0], false)
        it.a(strings[1], false)
    }

    override fun serialize(encoder: I1, value: ItemKindJ) {
        // writeSelf runs between opening output and the closing output.a call, which must come
        // last.
        val output: IX = encoder.b(descriptor)
        ItemKindJ.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: IZ): ItemKindJ {
        var message: FeedItem? = null
        var text: ConfirmDialogConfig? = null
        val input: IU = decoder.e(descriptor)
        var bitmask_0: Int = 0
        // When input.b() is true, both fields are read once in index order and every bit of
        // bitmask_0 is set.
        if (input.b()) {
            message = input.a(descriptor, 0, DescriptorSerializer)
            text = input.a(descriptor, 1, ConfirmDialogConfigSerializer)
            bitmask_0 = Int.MAX_VALUE
        } else {
            var hasNext = true
            while (hasNext) {
                // Otherwise indices arrive one at a time until -1. Each read passes the previous
                // value back in and sets its bit; for example, reading only index 1 gives
                // bitmask_0 = 2, and reading both gives 3.
                when (val index = input.b(descriptor)) {
                    -1 -> hasNext = false
                    0 -> {
                        message = input.a(descriptor, 0, DescriptorSerializer, message)
                        bitmask_0 = bitmask_0 or 1
                    }
                    1 -> {
                        text = input.a(descriptor, 1, ConfirmDialogConfigSerializer, text)
                        bitmask_0 = bitmask_0 or 2
                    }
                    else -> throw bo(index)
                }
            }
        }
        input.a(descriptor)
        // A field that was never read stays null, and bitmask_0 records which fields were read.
        return ItemKindJ(bitmask_0, message, text, null)
    }

    /**
     * Serializers are listed in field-index order.
     */
    override fun a(): Array<H5<*>> {
        return arrayOf(DescriptorSerializer, ConfirmDialogConfigSerializer)
    }

    private fun buildTable(): Array<String> {
        val table = ArrayList<String>(6)
        decodeSegment(table, "", 4, 41)
        decodeSegment(table, "", 5, 109)
        return table.toTypedArray()
    }

    // Each entry is followed by a char holding the length of the next one.
    private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out += decode(key, unmask(data.substring(index, index + length)))
            index += length
            if (index >= data.length) {
                break
            }
            length = data[index].code
        }
    }

    private fun unmask(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x5a).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // The mask cycles every 7 positions. For example, with key 41 at index 0, the char is
            // xored with 41 xor 38 = 15.
            val mask = when (index % 7) {
                0 -> 38
                1 -> 21
                2 -> 97
                3 -> 124
                4 -> 127
                5 -> 113
                else -> 90
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
