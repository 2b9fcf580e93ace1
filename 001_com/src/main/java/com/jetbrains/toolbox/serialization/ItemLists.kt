/*
 * Holds two lists of ApplicationChannel, channels and fallbackChannels, each defaulting to a new
 * empty list, with content-based equals, hashCode and toString. ConfigEntrySerializer builds
 * instances through the seen-mask constructor and writes them through writeSelf. Bit 0 and index 0
 * must keep meaning channels, and bit 1 and index 1 fallbackChannels, on both sides. A private
 * string table in the companion supplies the labels toString prints.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij

@Gq
public class ItemLists constructor(
val channels: List<ApplicationChannel> = ArrayList<ApplicationChannel>(),
val fallbackChannels: List<ApplicationChannel> = ArrayList<ApplicationChannel>())
{
    // Used by the serializer: bit 0 and bit 1 of seen1 tell which fields were decoded.
    constructor(seen1: Int, channels: List<ApplicationChannel>?, fallbackChannels: List<ApplicationChannel>?, serializationConstructorMarker: Ij?) : this(
        if ((seen1 and 1) != 0) channels as List<ApplicationChannel> else ArrayList<ApplicationChannel>(),
        if ((seen1 and 2) != 0) fallbackChannels as List<ApplicationChannel> else ArrayList<ApplicationChannel>()
    )

    companion object
    {
        // Filled when the companion initialises together with the class, so it is ready before any
        // instance's toString reads slots 4 and 2.
        private val strings: Array<String> = decodeStrings()

        // Writes the fields, skipping those that still hold their default value unless the encoder wants defaults.
        @JvmStatic
        fun writeSelf(self: ItemLists, output: Hb, serialDesc: GB) {
            // The != compares contents, so any empty channels list counts as default and is
            // skipped unless output.a(serialDesc, 0) is true. On reading, the missing bit 0 yields
            // a new empty list, so equals still holds after a round trip.
            if (self.channels != ArrayList<ApplicationChannel>() || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, Hj(ApplicationChannelSerializer), self.channels)
            }
            // Same rule for index 1. For example, channels [a] with an empty fallbackChannels
            // writes only index 0.
            if (self.fallbackChannels != ArrayList<ApplicationChannel>() || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, Hj(ApplicationChannelSerializer), self.fallbackChannels)
            }
        }

        // Rebuilds the string table from its encoded chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Seven slots. The first part uses length 6 and key 116, and the second part uses
            // length 10 and key 95.
            val result = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 6
            var key = 116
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
                chunkLength = 10
                index = -1
                key = 95
                lastPart = true
            }
            return result as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a one-char chunk gets this extra XOR with 0x7d.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every 7 chars. With key 116, position 0 uses 116 xor 96 = 20.
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 39
                    2 -> 23
                    3 -> 38
                    4 -> 117
                    5 -> 44
                    else -> 125
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String
    {
		val sb = StringBuilder()
		// Each label from the string table comes just before its list, which prints through the
		// list's own toString.
		sb.append(strings[4]).append(channels)
		sb.append(strings[2]).append(fallbackChannels)
		sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int
    {
        // Computed as 31 * channels hash + fallbackChannels hash over the same two lists that
        // equals compares, so equal objects hash alike.
        var result = channels.hashCode()
        result = 31 * result + fallbackChannels.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        // The same instance is equal at once. Otherwise only another ItemLists whose two lists
        // both compare equal counts, and List equality makes element order matter.
        if (this !== other) {
            if (other is ItemLists) {
				val lists = other as ItemLists
                if (channels == lists.channels && fallbackChannels == lists.fallbackChannels) {
                    return true
                }
            }

            return false
        } else {
            return true
        }
    }
}
