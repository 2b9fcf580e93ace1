/*
 * Writes and reads ItemLists values as two list elements: channels at index 0 and fallbackChannels
 * at index 1. Each element goes through Hj wrapped around ApplicationChannelSerializer. As with
 * the other serializers here, the string table must be filled before the descriptor.
 * ItemLists.writeSelf does the writing. Reading builds a bitmask of the indices seen, and
 * ItemLists' seen constructor turns any unread field into a new empty list.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Ij

public object ConfigEntrySerializer: HJ<ItemLists>
{
    /**
     * Declared first, so decodeStrings runs before the descriptor block reads strings[0],
     * strings[2] and strings[4].
     */
    private val strings: Array<String> = decodeStrings()

    public override val descriptor: GB = run {
		val generatedDescriptor = H5(strings[0], this as HJ<*>, 2)
		// Both elements pass true here, and both ItemLists fields have empty-list defaults. Call
		// order gives indices 0 and 1.
		generatedDescriptor.a(strings[2], true)
		generatedDescriptor.a(strings[4], true)
		generatedDescriptor
    }

    public override fun b(): Array<Gj<*>> {
        return HK.a(this) as Array<Gj<*>>
    }

    public override fun serialize(encoder: Hf, value: ItemLists) {
		val output = encoder.b(descriptor)
        ItemLists.writeSelf(value, output, descriptor)
		output.a(descriptor)
    }

    public override fun deserialize(decoder: Hd): ItemLists {
        val desc = descriptor
		var seen: Int = 0
		var channels: kotlin.Any? = null
		var fallbackChannels: kotlin.Any? = null
		val input = decoder.e(desc)

        // When input.b() is true, both lists are read in order and seen becomes Int.MAX_VALUE, so
        // both bits count as present.
        if (input.b()) {
			seen = 2147483647
			channels = input.a(descriptor, 0, Hj(ApplicationChannelSerializer)) as List<ApplicationChannel>
			fallbackChannels = input.a(descriptor, 1, Hj(ApplicationChannelSerializer)) as List<ApplicationChannel>
        } else {
            while (true) {
                // 0 or 1 sets bit 1 or bit 2 of seen and reads that list, -1 stops the loop, and
                // any other index is thrown as bo.
                var index: Int = input.b(desc)
                when (index) {
                    0 -> {
                        seen = seen or 1
                        channels = input.a(desc, 0, Hj(ApplicationChannelSerializer), channels) as List<ApplicationChannel>
                    }
                    1 -> {
                        seen = seen or 2
                        fallbackChannels = input.a(desc, 1, Hj(ApplicationChannelSerializer), fallbackChannels) as List<ApplicationChannel>
                    }
                    -1 -> {
                    }
                    else -> {
                        throw bo(index)
                    }
                }

                if (index == -1) {
                    break
                }
            }
        }

        input.a(desc)
        // For example, if only index 0 arrives, seen is 1: channels keeps the list that was read,
        // and fallbackChannels becomes a new empty ArrayList in the ItemLists constructor.
        return ItemLists(seen, channels as List<ApplicationChannel>?, fallbackChannels as List<ApplicationChannel>?, null as Ij?)
    }

    // Element serializers, in descriptor order.
    public override fun a(): Array<Gj<*>> {
        // A fresh Hj wrapper is built for each entry on each call. The entries follow indices 0
        // and 1.
        return arrayOf<Gj<*>>(Hj(ApplicationChannelSerializer) as Gj<*>, Hj(ApplicationChannelSerializer) as Gj<*>)
    }

    // Rebuilds the string table from its encoded chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Six slots, filled in chunk order. The first part starts with length 26 and key 62, and
        // the second part uses length 6 and key 67.
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 26
        var key = 62
        var index = -1
        var lastPart = false
        while (true) {
            index++
            val chunk = data.substring(index, index + chunkLength)
            result[count++] = decode(key, prepare(chunk))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastPart) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 6
            index = -1
            key = 67
            lastPart = true
        }
        return result as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // A chunk of one char gets an extra XOR with 0xc.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xc).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every 7 positions. With key 62, position 0 uses 62 xor 98 = 92.
            val mask = when (i % 7) {
                0 -> 98
                1 -> 38
                2 -> 3
                3 -> 85
                4 -> 41
                5 -> 120
                else -> 12
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Equal results share one interned instance.
        return String(chars).intern()
    }
}
