/*
 * Writes and reads ContentHolder values against a one-element descriptor whose only element is a
 * FeedItem handled by DescriptorSerializer. Writing goes through ContentHolder.writeContentHolder
 * between opening and closing the structure. Reading collects element 0 and a bitmask of which
 * elements appeared, then builds the holder from both.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IZ
import c.b.d.JQ
import c.b.d.Ju
import com.jetbrains.toolbox.model.DescriptorSerializer
import com.jetbrains.toolbox.model.FeedItem

object ContentHolderSerializer : Ju<ContentHolder> {
    // Encoded string table, decoded segment by segment
    private val strings: Array<String> by lazy {
        val tmp = arrayOfNulls<String>(5)
        var i = 0
        for ((data, first, xor) in arrayOf(Triple("", 7, 42), Triple("", 9, 52))) {
            var length = first
            var pos = -1
            while (true) {
                pos++
                tmp[i++] = unpackString(xor, unpackChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) break
                length = data[pos].toInt()
            }
        }

        @Suppress("UNCHECKED_CAST")
        tmp as Array<String>
    }

    override val descriptor: Im = JQ(strings[1], ContentHolderSerializer, 1).apply { a(strings[3], false) }

    override fun a(): Array<H5<*>> = arrayOf(DescriptorSerializer)

    override fun serialize(encoder: I1, value: ContentHolder) {
        encoder.b(descriptor).apply {
            ContentHolder.writeContentHolder(value, this, descriptor)
        }.a(descriptor)
    }

    override fun deserialize(decoder: IZ): ContentHolder {
        var sequence: FeedItem? = null
        // Bit 0 records that element 0 was read, and ContentHolder receives this mask; if element
        // 0 never appears, it gets 0 and a null sequence.
        var seen = 0
        decoder.e(descriptor).apply {
            // When b() is true, element 0 is read once without asking for indices, and the mask is
            // set to Int.MAX_VALUE so that every bit is marked present.
            if (b()) {
                sequence = a(descriptor, 0, DescriptorSerializer)
                seen = Int.MAX_VALUE
            } else while (true) when (val index = b(descriptor)) {
                0 -> {
                    // The previous value is passed in, so a repeated element 0 is read with the
                    // earlier result available.
                    sequence = a(descriptor, 0, DescriptorSerializer, sequence)
                    seen = seen or 1
                }
                -1 -> break
                else -> throw bo(index)
            }
        }.a(descriptor)
        return ContentHolder(seen, sequence, null)
    }

    private fun unpackChars(str: String): CharArray = str.toCharArray().apply {
        if (this.size < 2) this[0] = (this[0].toInt() xor 0x7F).toChar()
    }

    private fun unpackString(xor: Int, ca: CharArray): String = ca.indices.fold(ca) { _, pos ->
        val mask = when (pos % 7) {
            0 -> 0x43
            1 -> 0x5B
            2 -> 0x32
            3 -> 0x25
            4 -> 0x1C
            5 -> 0x1B
            else -> 0x7F
        }; ca[pos] = (ca[pos].toInt() xor (xor xor mask)).toChar(); ca
    }.let { String(it).intern() }
}
