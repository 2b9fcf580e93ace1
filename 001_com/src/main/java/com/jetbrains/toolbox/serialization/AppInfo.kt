/*
 * Holds one application entry with eleven properties, plus companion helpers that
 * AppInfoSerializer uses to write an instance and to validate a decoded one. write emits
 * properties in index order 0 to 10, and checkRequired tests a bitmask of the indices the
 * deserializer saw, so both depend on that order matching the serializer's descriptor. The
 * companion also builds a private string table when the class initializes, and checkRequired takes
 * its exception text from it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il

/**
 * @param feedItem feed item, corresponding to this object
 * @param installedBuilds installed builds
 * */
@Gq
data class AppInfo(
        val displayName: String,
        @Gp("feed_item")
        val feedItem: ProductInfo,
        val enabled: Boolean = false,
        val hidden: Boolean = false,
        val title: String,
        val details: ProgressState?,
        @Gp("application_type")
        val applicationType: String,
        val channels: List<LicenseHolder>,
        @Gp("installed_builds")
        val installedBuilds: List<String> = emptyList(),
        val extra: FeedItem?,
        val settings: ModeOption)
{
    companion object {
        /**
         * Filled once by the init block; checkRequired reads entries by fixed index, so the order
         * of segments decides which text each check uses.
         */
        private val stringTable: Array<String?> = arrayOfNulls<String?>(29)
        init {
            // the table is stored as two blocks of length-prefixed encoded segments
            var i:Int = 0
            var stringTableHolder:String = ""
            var length:Int = stringTableHolder.length
            var offset:Int = 11
            var key:Int = 68
            var curOfs:Int = -1
            // Each pass decodes offset characters after curOfs and reads the character just past
            // them as the next segment's length; at the end of the first block it switches to the
            // second block and key, and the second block's end stops the loop.
            while (true) {
                curOfs++
                stringTable[i++] = decodeString(key, decodeChars(stringTableHolder.substring(curOfs, curOfs + offset)))
                curOfs += offset
                if (curOfs < length) {
                    offset = stringTableHolder[curOfs].toInt()
                } else if (key == 68) {
                    stringTableHolder = ""
                    length = stringTableHolder.length
                    offset = 15
                    curOfs = -1
                    key = 70
                } else {
                    break
                }
            }
        }

        @JvmStatic
        fun write(`self`: AppInfo, output: Hb, serialDesc: GB) {
            output.a(serialDesc, 0, `self`.displayName)
            output.a(serialDesc, 1, ProductInfoSerializer, `self`.feedItem)
            // enabled, hidden and installedBuilds have defaults, so each is written only when it
            // differs from its default or when the two-argument call on output returns true for
            // that index; for example, enabled = false is skipped unless that call says otherwise.
            if (`self`.enabled != false || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, `self`.enabled)
            }
            if (`self`.hidden != false || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, `self`.hidden)
            }
            output.a(serialDesc, 4, `self`.title)
            output.b(serialDesc, 5, ProgressStateSerializer, `self`.details)
            output.a(serialDesc, 6, `self`.applicationType)
            output.a(serialDesc, 7, Hj(LicenseHolderSerializer), `self`.channels)
            if (`self`.installedBuilds != emptyList<String>() || output.a(serialDesc, 8)) {
                output.a(serialDesc, 8, Hj(Il.b), `self`.installedBuilds)
            }
            output.b(serialDesc, 9, ProfileSerializer, `self`.extra)
            output.a(serialDesc, 10, SessionRequestSerializer, `self`.settings)
        }

        // throws for the first required property missing from the decoded input
        internal fun checkRequired(seen: Int) {
            // Bits 2, 3 and 8 are not checked because those properties have defaults; a complete
            // set of required bits is 0x6F3, and 0x6F1 (feedItem missing) throws with entry 13.
            if ((seen and 0x1) == 0) throw bn(stringTable[17]!!)
            if ((seen and 0x2) == 0) throw bn(stringTable[13]!!)
            if ((seen and 0x10) == 0) throw bn(stringTable[7]!!)
            if ((seen and 0x20) == 0) throw bn(stringTable[15]!!)
            if ((seen and 0x40) == 0) throw bn(stringTable[1]!!)
            if ((seen and 0x80) == 0) throw bn(stringTable[19]!!)
            if ((seen and 0x200) == 0) throw bn(stringTable[25]!!)
            if ((seen and 0x400) == 0) throw bn(stringTable[9]!!)
        }

        private fun decodeChars(value: String): CharArray {
            var chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 105).toChar()
            return chars
        }

        private fun decodeString(offset: Int, chars: CharArray): String {
            val keyChars = intArrayOf(4, 75, 68, 2, 27, 9, 105)
            var i = 0
            while (i < chars.size) {
                // The mask mixes the block key with keyChars, cycling every seven characters;
                // intern makes equal entries share one String instance.
                chars[i] = (chars[i].toInt() xor (offset xor keyChars[i % 7])).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
