/*
 * Serializes and deserializes ChannelSettings, which has six elements at indices 0 to 5. Index 0
 * is read with VcsRepositoryInfoSerializer, and the five List values use Hj around
 * ChannelSerializer2 (three times), AppInfoSerializer and ItemSerializer3. The init block fills a
 * ten-entry string table from two XOR-decoded segments and builds the descriptor from seven of
 * those entries. deserialize records each index it reads as one bit in seen and passes seen with
 * the six values to the ChannelSettings constructor. a() lists the same serializers in that index
 * order.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj

import com.jetbrains.toolbox.serialization.ChannelSerializer2
import com.jetbrains.toolbox.serialization.ItemSerializer3
import com.jetbrains.toolbox.serialization.AppInfoSerializer
import com.jetbrains.toolbox.serialization.BuildInfo2
import com.jetbrains.toolbox.serialization.VcsRepositoryInfoSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object DVSerializer : HJ<ChannelSettings> {
    /**
     * Created with count 6 and followed by six a(..., false) calls, matching the six indices that
     * deserialize accepts.
     */
    override val descriptor: GB

    private val strings: Array<String>

    init {
        // Decodes the string constants, the second part uses another key
        val strs = Array(10) { "" }
        var i = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 6
        var position = -1
        var key = 11
        var secondPart = false
        while (true) {
            // The first chunk covers [0,6), the char at index 6 gives the next length, and the
            // next read starts at 7.
            position++
            strs[i++] = decodeChars(key, toMaskedChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            // The second segment starts with a chunk length of 8 and uses key 77 instead of 11.
            chunkLength = 8
            position = -1
            key = 77
            secondPart = true
        }
        strings = strs
        descriptor = H5(strings[6], this, 6).apply {
            a(strings[2], false)
            a(strings[7], false)
            a(strings[1], false)
            a(strings[3], false)
            a(strings[0], false)
            a(strings[8], false)
        }
    }

    override fun serialize(encoder: Hf, obj: ChannelSettings) {
        val output: Hb = encoder.b(descriptor)
        // Field writing happens between b(descriptor) and a(descriptor) on the same output.
        ChannelSettings.write(obj, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): ChannelSettings {
        var seen = 0
        var buildInfo: BuildInfo2? = null
        val guard = Guard.stringCache
        var firstChannels: List<*>? = null
        var secondChannels: List<*>? = null
        var thirdChannels: List<*>? = null
        var appInfos: List<*>? = null
        var items: List<*>? = null
        val input: G9 = decoder.e(descriptor)
        var decodedSequentially = false
        // In this branch, all six indices are read in order with no previous value, and seen
        // becomes Int.MAX_VALUE. The loop below still runs if Guard.stringCache is non-null.
        if (input.b()) {
            buildInfo = input.a(descriptor, 0, VcsRepositoryInfoSerializer)
            firstChannels = input.a(descriptor, 1, Hj(ChannelSerializer2))
            secondChannels = input.a(descriptor, 2, Hj(ChannelSerializer2))
            thirdChannels = input.a(descriptor, 3, Hj(ChannelSerializer2))
            appInfos = input.a(descriptor, 4, Hj(AppInfoSerializer))
            items = input.a(descriptor, 5, Hj(ItemSerializer3))
            seen = Int.MAX_VALUE
            decodedSequentially = guard == null
        }
        if (!decodedSequentially) {
            while (true) {
                var index = input.b(descriptor)
                if (index == -1) {
                    break
                }
                if (index !in 0..5) {
                    throw bo(index)
                }
                // With a non-null guard each element falls through to the next one
                if (index == 0) {
                    // Passing buildInfo as the last argument gives a repeated index the value read
                    // so far. The same holds for each list below.
                    buildInfo = input.a(descriptor, 0, VcsRepositoryInfoSerializer, buildInfo)
                    seen = seen or 1
                    if (guard == null) {
                        continue
                    }
                    index = 1
                }
                // Example with a non-null guard and index 2: blocks 2, 3 and 4 and the final read
                // run in turn, seen gains 4|8|0x10|0x20 = 0x3C, and the loop breaks.
                if (index == 1) {
                    firstChannels = input.a(descriptor, 1, Hj(ChannelSerializer2), firstChannels)
                    seen = seen or 2
                    if (guard == null) {
                        continue
                    }
                    index = 2
                }
                if (index == 2) {
                    secondChannels = input.a(descriptor, 2, Hj(ChannelSerializer2), secondChannels)
                    seen = seen or 4
                    if (guard == null) {
                        continue
                    }
                    index = 3
                }
                if (index == 3) {
                    thirdChannels = input.a(descriptor, 3, Hj(ChannelSerializer2), thirdChannels)
                    seen = seen or 8
                    if (guard == null) {
                        continue
                    }
                    index = 4
                }
                // Index 4 does not set index to 5, yet it still falls through to the items read,
                // because that read is unconditional.
                if (index == 4) {
                    appInfos = input.a(descriptor, 4, Hj(AppInfoSerializer), appInfos)
                    seen = seen or 0x10
                    if (guard == null) {
                        continue
                    }
                }
                // Reached directly for index 5 or by fall-through. With a null guard the loop
                // continues; with a non-null guard it ends here.
                items = input.a(descriptor, 5, Hj(ItemSerializer3), items)
                seen = seen or 0x20
                if (guard != null) {
                    break
                }
            }
        }
        input.a(descriptor)
        // Example: with a null guard, indices 0 and 4 followed by -1 give seen = 1 or 0x10 = 0x11,
        // and the four unread values stay null.
        return ChannelSettings(seen, buildInfo, firstChannels, secondChannels, thirdChannels, appInfos, items, null)
    }

    /**
     * The order must match indices 0 to 5 in deserialize, with Hj wrapping each list serializer
     * the same way.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(VcsRepositoryInfoSerializer, Hj(ChannelSerializer2), Hj(
            ChannelSerializer2
        ), Hj(
            ChannelSerializer2
        ), Hj(AppInfoSerializer), Hj(ItemSerializer3))
    }

    private fun toMaskedChars(str: String): CharArray {
        val chars = str.toCharArray()
        // Only single-character chunks get this extra XOR with 0x13.
        if (chars.size < 2) chars[0] =
            (chars[0].code xor 0x13).toChar()
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask: Int = when (i % 7) {
                0 -> 53
                1 -> 10
                2 -> 8
                3 -> 72
                4 -> 20
                5 -> 86
                else -> 19
            }
            // With key 11 at i = 0, the XOR is 11 xor 53 = 62. The second segment's key 77 gives
            // 77 xor 53 = 120.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
