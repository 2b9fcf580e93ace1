/*
 * Converts PatchInfo to and from an encoded form described by an 11-element descriptor built once
 * in init. Writing gets output from encoder.b, passes every field to PatchInfo.writeSelf and then
 * calls output.a(desc). Reading either takes all eleven values in index order or loops over the
 * indexes the input returns, setting a bit in seen1 for each one. It then passes the mask to the
 * PatchInfo constructor, which rejects missing required fields. The strings property is
 * initialized before the init block runs, so the descriptor names are decoded by the time init
 * reads them.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.HY
import c.b.d.Hl
import c.b.d.In
import com.jetbrains.toolbox.auth.TokenInfo
import com.jetbrains.toolbox.auth.TokenInfoSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object PatchInfoSerializer : HL<PatchInfo> {
    // Encoded string table, decoded once when the object is created.
    private val strings: Array<String> = decodeStrings()

    private val cachedDesc: GD

    /**
     * The order of the desc.a calls fixes element indexes 0 to 10, and these must line up with
     * deserialize, a() and writeSelf. The flag is false for the eight elements PatchInfo requires
     * and true for checksum, extras and meta, which have defaults.
     */
    init {
        val desc = H7(strings[9], this, 11)
        desc.a(strings[10], false)
        desc.a(strings[11], false)
        desc.a(strings[8], false)
        desc.a(strings[2], false)
        desc.a(strings[7], false)
        desc.a(strings[1], false)
        desc.a(strings[4], false)
        desc.a(strings[5], false)
        desc.a(strings[13], true)
        desc.a(strings[14], true)
        desc.a(strings[6], true)
        cachedDesc = desc
    }

    override fun getDescriptor(): GD {
        return cachedDesc
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun deserialize(decoder: Hf): PatchInfo {
        val desc = cachedDesc
        // Bit n marks index n as read, the same masks that the PatchInfo constructor checks.
        var seen1 = 0
        var applicationId: String? = null
        var fromBuild: String? = null
        var toBuild: String? = null
        var type: OperatingSystem? = null
        var channel: String? = null
        var displayName: String? = null
        // size is a primitive and starts at 0, but a missing size still fails in the constructor
        // because bit 0x40 stays clear.
        var size = 0L
        var files: List<ChecksumEntry>? = null
        var checksum: TokenInfo? = null
        var extras: List<String>? = null
        var meta: SearchConfig? = null
        val composite: Ha = decoder.e(desc)
        // When composite.b() is true, every element is read once in index order with no index
        // loop. seen1 becomes Int.MAX_VALUE, so all eleven bits count as present.
        if (composite.b()) {
            applicationId = composite.i(desc, 0)
            fromBuild = composite.i(desc, 1)
            toBuild = composite.i(desc, 2)
            type = composite.a(desc, 3, OperatingSystemSerializer)
            channel = composite.i(desc, 4)
            displayName = composite.i(desc, 5)
            size = composite.f(desc, 6)
            files = composite.a(desc, 7, Hl(ChecksumEntrySerializer))
            checksum = composite.b(desc, 8, TokenInfoSerializer)
            extras = composite.a(desc, 9, Hl(In.b))
            meta = composite.b(desc, 10, SearchConfigSerializer)
            seen1 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Indexes arrive in whatever order the input gives. -1 ends the loop, and any
                // index outside 0 to 10 throws bo. A repeated index is read again. For type,
                // files, checksum, extras and meta, the value read so far is passed into that
                // read.
                when (val index = composite.b(desc)) {
                    -1 -> break@loop
                    0 -> {
                        applicationId = composite.i(desc, 0)
                        seen1 = seen1 or 1
                    }
                    1 -> {
                        fromBuild = composite.i(desc, 1)
                        seen1 = seen1 or 2
                    }
                    2 -> {
                        toBuild = composite.i(desc, 2)
                        seen1 = seen1 or 4
                    }
                    3 -> {
                        type = composite.a(desc, 3, OperatingSystemSerializer, type)
                        seen1 = seen1 or 8
                    }
                    4 -> {
                        channel = composite.i(desc, 4)
                        seen1 = seen1 or 16
                    }
                    5 -> {
                        displayName = composite.i(desc, 5)
                        seen1 = seen1 or 32
                    }
                    6 -> {
                        size = composite.f(desc, 6)
                        seen1 = seen1 or 64
                    }
                    7 -> {
                        files = composite.a(desc, 7, Hl(ChecksumEntrySerializer), files)
                        seen1 = seen1 or 128
                    }
                    8 -> {
                        checksum = composite.b(desc, 8, TokenInfoSerializer, checksum)
                        seen1 = seen1 or 256
                    }
                    9 -> {
                        extras = composite.a(desc, 9, Hl(In.b), extras)
                        seen1 = seen1 or 512
                    }
                    10 -> {
                        meta = composite.b(desc, 10, SearchConfigSerializer, meta)
                        seen1 = seen1 or 1024
                    }
                    else -> throw bo(index)
                }
            }
        }
        // This call comes after the last element and before construction, so a missing required
        // field surfaces only once the whole input has been walked.
        composite.a(desc)
        return PatchInfo(seen1, applicationId, fromBuild, toBuild, type, channel, displayName, size, files, checksum, extras, meta, null)
    }

    override fun a(): Array<Gl<*>> {
        // The serializers are listed in element index order. checksum and meta, the two nullable
        // properties, are the ones wrapped by Gz.a.
        return arrayOf<Gl<*>>(In.b, In.b, In.b, OperatingSystemSerializer, In.b, In.b, HY.b, Hl(ChecksumEntrySerializer), Gz.a(TokenInfoSerializer), Hl(In.b), Gz.a(SearchConfigSerializer))
    }

    override fun serialize(encoder: Hh, value: PatchInfo) {
        val desc = cachedDesc
        // output.a(desc) is called only after writeSelf has handled all eleven indexes.
        val output: Hd = encoder.b(desc)
        PatchInfo.writeSelf(value, output, desc)
        output.a(desc)
    }

    private fun decodeStrings(): Array<String> {
        // A capacity of 15 covers index 14, the highest one init reads.
        val decoded = ArrayList<String>(15)
        decodeChunk("", 5, 123, decoded)
        decodeChunk("", 4, 67, decoded)
        return decoded.toTypedArray()
    }

    // Each entry after the first is prefixed by a char holding its length.
    private fun decodeChunk(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
        // Here firstLength is 5 for the first chunk and 4 for the second. Each later entry's
        // length is read from the char in front of it, and that char is then skipped.
        var length = firstLength
        var index = 0
        while (true) {
            into.add(decode(key, data.substring(index, index + length)))
            index += length
            if (index >= data.length) {
                return
            }
            length = data[index].code
            index++
        }
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        // A one-char entry is first XORed with 0x13, then masked like any other.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        for (position in chars.indices) {
            // The pattern has a period of seven. Position 8 gives 8 % 7 = 1 and uses 34, just like
            // position 1.
            val mask = when (position % 7) {
                0 -> 58
                1 -> 34
                2 -> 107
                3 -> 9
                4 -> 6
                5 -> 109
                else -> 19
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        // Each decoded name resolves to one interned instance across the program.
        return String(chars).intern()
    }
}
