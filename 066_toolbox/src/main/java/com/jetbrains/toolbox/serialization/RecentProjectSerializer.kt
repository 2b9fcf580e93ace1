/*
 * Reads and writes FeedItemRef as two positions: an item handled by ApplicationInfoSerializer at
 * position 0 and a long at position 1. The descriptor is built from strings decoded into a private
 * table in the init block. Kotlin runs object initializers in the order they appear, so that table
 * is filled before descriptor is set. serialize leaves the field writing to FeedItemRef.writeSelf.
 * deserialize reads by position and passes the FeedItemRef constructor a bitmask of the fields it
 * found.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.bo
import c.b.b.GB
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.HW

/**
 * Serializer for FeedItemRef instances.
 */
object RecentProjectSerializer : HJ<FeedItemRef> {
    private lateinit var strings: Array<String>

    init {
        // The packed table is read in two blocks, each with its own chunk length and key.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var packed = ""
        var packedLength = "".length
        // Chunk lengths are 9 and then 5; the keys are 15 and then 3.
        var chunkLength = '\t'.code
        var key = 15
        var index = -1
        var secondBlock = false
        chooseString@ while (true) {
            index++
            table[count++] = decode(key, packed.substring(index, index + chunkLength).toCharArray())
            index += chunkLength
            if (index < packedLength) {
                chunkLength = packed[index].code
                continue@chooseString
            }
            if (secondBlock) {
                break@chooseString
            }
            secondBlock = true
            packed = ""
            packedLength = "".length
            chunkLength = '\u0005'.code
            key = 3
            index = -1
        }
        strings = table as Array<String>
    }

    /**
     * H5 is given strings[2], this serializer and the count 2. The two a calls then add strings[0]
     * and strings[3], each with false, for positions 0 and 1 in that order.
     */
    override val descriptor: GB = with(H5(strings[2], this, 2)) {
        a(strings[0], false)
        a(strings[3], false)

        this
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: FeedItemRef) {
        val output = encoder.b(descriptor)
        FeedItemRef.writeSelf(value, output, descriptor)
        // output comes from encoder.b and is handed back to output.a only after writeSelf has
        // written every field.
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): FeedItemRef {
        // seen is a bitmask, with 0x1 for position 0 and 0x2 for position 1. For example, input
        // holding only the long gives 2.
        var seen = 0

        var item: RawItem? = null
        var longValue = 0L

        val input = decoder.e(descriptor)

        // When input.b() is false, the loop reads positions in whatever order they arrive until
        // -1. When it is true, both fields are read in the order 0 then 1, and seen becomes
        // Int.MAX_VALUE, which has every bit set.
        if (!input.b()) {
            while (true) {
                val index = input.b(descriptor)

                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            // Any position other than -1, 0 or 1 throws bo carrying that position.
                            throw bo(index)
                        }
                        longValue = input.f(descriptor, 1)
                        seen = seen or 0x2
                    }
                    else {
                        // The current item is passed on each read of position 0, so a repeated
                        // position 0 replaces it with whatever this call returns.
                        item = input.a(descriptor, 0, ApplicationInfoSerializer, item)
                        seen = seen or 0x1
                    }
                }
                else {
                    break
                }
            }
        }
        else {
            item = input.a(descriptor, 0, ApplicationInfoSerializer)
            longValue = input.f(descriptor, 1)
            seen = Int.MAX_VALUE
        }

        input.a(descriptor)
        // Fields never seen are passed on unchanged from their starting values: null for the item
        // and 0L for the long.
        return FeedItemRef(seen, item, longValue, null)
    }

    override fun a(): Array<Gj<*>> {
        // These serializers are listed in the same position order as the descriptor elements.
        return arrayOf<Gj<*>>(ApplicationInfoSerializer, HW.b)
    }

    private fun decode(key: Int, xorEncodedString: CharArray): String {
        if (xorEncodedString.size < 2) {
            // One-character chunks are XORed with 0x3f before the keyed pass.
            xorEncodedString[0] = (xorEncodedString[0].toInt() xor 0x3f).toChar()
        }
        xorEncodedString.forEachIndexed { index, char ->
            val keyChar = when (index % 7) {
                0 -> { '\b' }
                1 -> { '<' }
                2 -> { 'G' }
                3 -> { '3' }
                4 -> { '\n' }
                5 -> { '`' }
                else -> { '?' }
            }
            xorEncodedString[index] = (char.toInt().xor(key) xor keyChar.toInt()).toChar()
        }
        return xorEncodedString.concatToString().intern()

    }
}
