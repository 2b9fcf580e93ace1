/*
 * Reads and writes AppInfo through the element descriptor built in the init block. serialize gets
 * an output from the encoder, lets AppInfo.write emit the elements, then makes one final call on
 * output. deserialize either reads all eleven elements in order or loops over the indices the
 * input reports, recording each one as a bit in updates. AppInfo.checkRequired then rejects input
 * that lacks any property without a default, and only after that are the values assembled.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.Hj
import c.b.d.Il

object AppInfoSerializer : HJ<AppInfo> {
    /**
     * Temporaries start as null, or false for the two flags, so an element absent from the input
     * stays unset and enabled and hidden default to false without a bit check.
     */
    override fun deserialize(decoder: Hd): AppInfo { var updates: Int = 0
        var tmp0_displayName:String? = null
        var tmp1_feedItem:ProductInfo? = null
        var tmp2_enabled = false
        var tmp3_hidden = false
        var tmp4_title:String? = null
        var tmp5_details:ProgressState? = null
        var tmp6_applicationType:String? = null
        var tmp7_channels:List<LicenseHolder>? = null
        var tmp8_installedBuilds:List<String>? = null
        var tmp9_extra:FeedItem? = null
        var tmp10_settings:ModeOption? = null
        var input:G9 = decoder.e(descriptor)
        var readAll:Boolean = input.b()
        // When input.b() is true, every element is read in index order and updates becomes
        // Int.MAX_VALUE, so checkRequired passes and installedBuilds comes from the input.
        if (readAll) {
            tmp0_displayName = input.i(descriptor, 0)
            tmp1_feedItem = input.a(descriptor, 1, ProductInfoSerializer) as ProductInfo
            tmp2_enabled = input.a(descriptor, 2)
            tmp3_hidden = input.a(descriptor, 3)
            tmp4_title = input.i(descriptor, 4)
            tmp5_details = input.b(descriptor, 5, ProgressStateSerializer) as ProgressState?
            tmp6_applicationType = input.i(descriptor, 6)
            tmp7_channels = input.a(descriptor, 7, Hj(LicenseHolderSerializer)) as List<LicenseHolder>
            tmp8_installedBuilds = input.a(descriptor, 8, Hj(Il.b)) as List<String>
            tmp9_extra = input.b(descriptor, 9, ProfileSerializer) as FeedItem?
            tmp10_settings = input.a(descriptor, 10, SessionRequestSerializer) as ModeOption
            updates = Int.MAX_VALUE
        } else {
            var done = false
            while (true) {
                // Each pass takes the next element index from the input; -1 ends the loop, and any
                // index other than 0 to 10 throws with that index.
                val i = input.b(descriptor)
                when (i) {
                    -1 -> done = true
                    0 -> {
                        tmp0_displayName = input.i(descriptor, 0)
                        // Each seen index sets bit 1 shl index, so index 8 sets 0x100; a repeated
                        // index overwrites the value and sets the same bit again.
                        updates = updates or (1 shl 0)
                    }
                    1 -> {
                        tmp1_feedItem = input.a(descriptor, 1, ProductInfoSerializer, tmp1_feedItem) as ProductInfo
                        updates = updates or (1 shl 1)
                    }
                    2 -> {
                        tmp2_enabled = input.a(descriptor, 2)
                        updates = updates or (1 shl 2)
                    }
                    3 -> {
                        tmp3_hidden = input.a(descriptor, 3)
                        updates = updates or (1 shl 3)
                    }
                    4 -> {
                        tmp4_title = input.i(descriptor, 4)
                        updates = updates or (1 shl 4)
                    }
                    5 -> {
                        tmp5_details = input.b(descriptor, 5, ProgressStateSerializer, tmp5_details) as ProgressState?
                        updates = updates or (1 shl 5)
                    }
                    6 -> {
                        tmp6_applicationType = input.i(descriptor, 6)
                        updates = updates or (1 shl 6)
                    }
                    7 -> {
                        tmp7_channels = input.a(descriptor, 7, Hj(LicenseHolderSerializer), tmp7_channels) as List<LicenseHolder>
                        updates = updates or (1 shl 7)
                    }
                    8 -> {
                        tmp8_installedBuilds = input.a(descriptor, 8, Hj(Il.b), tmp8_installedBuilds) as List<String>
                        updates = updates or (1 shl 8)
                    }
                    9 -> {
                        tmp9_extra = input.b(descriptor, 9, ProfileSerializer, tmp9_extra) as FeedItem?
                        updates = updates or (1 shl 9)
                    }
                    10 -> {
                        tmp10_settings = input.a(descriptor, 10, SessionRequestSerializer, tmp10_settings) as ModeOption
                        updates = updates or (1 shl 10)
                    }
                    else -> throw bo(i)
                }
                if (done != false) break
            }
        }
        input.a(descriptor)
        // Validation runs before the !! below, so a missing required property raises
        // checkRequired's exception rather than a NullPointerException.
        AppInfo.checkRequired(updates)
        // installedBuilds falls back to emptyList() when bit 8 is clear; input with only the
        // required elements gives updates = 0x6F3, so the default applies.
        return AppInfo(displayName = tmp0_displayName!!, feedItem = tmp1_feedItem!!, enabled = tmp2_enabled, hidden = tmp3_hidden, title = tmp4_title!!,
                details = tmp5_details, applicationType = tmp6_applicationType!!, channels = tmp7_channels!!,
                installedBuilds = if ((updates and (1 shl 8)) != 0) tmp8_installedBuilds!! else emptyList(), extra = tmp9_extra,
                settings = tmp10_settings!!)
    }

    /**
     * Elements must arrive in descriptor index order, which AppInfo.write follows from 0 to 10.
     */
    override fun serialize(encoder: Hf, obj: AppInfo) { var output:Hb = encoder.b(descriptor)
        AppInfo.write(obj, output, descriptor)
        output.a(descriptor) }

    /**
     * Entries line up with element indices 0 to 10; the nullable details and extra serializers are
     * wrapped by Gx.a, matching the calls in deserialize and AppInfo.write.
     */
    override fun a(): Array<Gj<*>> = arrayOf<Gj<*>>(Il.b, ProductInfoSerializer, HD.b, HD.b, Il.b, Gx.a(ProgressStateSerializer),
            Il.b, Hj(LicenseHolderSerializer), Hj(Il.b), Gx.a(ProfileSerializer),
            SessionRequestSerializer)

    /**
     * Read only while the descriptor is built, so the loop below must fill it first.
     */
    private var stringTable: Array<String?> = arrayOfNulls<String?>(15)
    override val descriptor: GB
    init {
        // the table is stored as two blocks of length-prefixed encoded segments
        var i:Int = 0
        var stringTableHolder:String = ""
        var length:Int = stringTableHolder.length
        var offset:Int = 8
        var key:Int = 68
        var curOfs:Int = -1
        // This loop reads segments the same way as in AppInfo: it decodes offset characters and
        // takes the next length from the character after them. It then moves from the first block
        // and key to the second and stops at the second block's end.
        while (true) {
            curOfs++
            stringTable[i++] = decodeString(key, decodeChars(stringTableHolder.substring(curOfs, curOfs + offset)))
            curOfs += offset
            if (curOfs < length) {
                offset = stringTableHolder[curOfs].toInt()
            } else if (key == 68) {
                stringTableHolder = ""
                length = stringTableHolder.length
                offset = 7
                curOfs = -1
                key = 73
            } else {
                break
            }
        }
        descriptor = run {
            // Elements are added in property index order, and the true flag is passed only for
            // indices 2, 3 and 8, the properties with defaults that checkRequired skips.
            val serialDesc = H5(stringTable[1]!!, this, 11)
            serialDesc.a(stringTable[11]!!, false)
            serialDesc.a(stringTable[3]!!, false)
            serialDesc.a(stringTable[12]!!, true)
            serialDesc.a(stringTable[0]!!, true)
            serialDesc.a(stringTable[5]!!, false)
            serialDesc.a(stringTable[6]!!, false)
            serialDesc.a(stringTable[10]!!, false)
            serialDesc.a(stringTable[7]!!, false)
            serialDesc.a(stringTable[14]!!, true)
            serialDesc.a(stringTable[8]!!, false)
            serialDesc.a(stringTable[13]!!, false)
            serialDesc
        }
    }

    internal fun decodeChars(value: String): CharArray {
        var chars = value.toCharArray()
        // A one-character segment gets this extra XOR before decodeString applies its per-position
        // mask.
        if (chars.size < 2) chars[0] = (chars[0].toInt() xor 79).toChar()
        return chars
    }

    internal fun decodeString(offset: Int, chars: CharArray): String {
        val keyChars = intArrayOf(101, 100, 59, 108, 22, 23, 79)
        var i = 0
        while (i < chars.size) {
            chars[i] = (chars[i].toInt() xor (offset xor keyChars[i % 7])).toChar()
            i++
        }
        return String(chars).intern()
    }
}
