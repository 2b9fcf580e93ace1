/*
 * Builds a 44-entry string table once, when the companion is first used, and uses its entries as
 * JSON keys, comparison values and output texts. parseItems parses a byte document, walks its
 * channel array and keeps a SourceHolder for each channel whose version array passes
 * hasNewerVersion. matchesFilter then checks a code against a holder's listed fields through exact
 * matches, bracketed lists, looked-up arrays and regular expressions. formatDuration and
 * formatDecimal take their texts and pattern from the same table. When ChannelInfo2.sharedValues
 * is null, each loop stops after its first element.
 */
package com.jetbrains.toolbox

import com.json.parser.tree.Document2
import com.json.parser.tree.nodes.JsonArray
import java.time.Duration

class ObfuscatedStrings private constructor() {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from two encoded blocks; every entry after the first of a block is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(44)
            var count = 0
            val blocks = arrayOf(Triple("", 8, 60), Triple("", 2, 105))
            for ((data, firstLength, key) in blocks) {
                var length = firstLength
                var start = 0
                while (true) {
                    // Each slice runs through unmask and then decode. With a first length of 8,
                    // entry 0 is chars 0 to 7, the char at index 8 gives the next length L, and
                    // the next entry is chars 9 to 8+L.
                    result[count++] = decode(key, unmask(data.substring(start, start + length)))
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
            // The unchecked cast only holds if the loop has filled all 44 slots.
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character slices get this extra xor before decode.
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and is combined with the block's key before
                // each char is xored.
                val mask = when (index % 7) {
                    0 -> 97
                    1 -> 78
                    2 -> 54
                    3 -> 80
                    4 -> 7
                    5 -> 126
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    /**
     * Compares the version in strings[27] with each element's minimum version. It returns true at
     * the first element that is not above it and either lacks the strings[8] field or has a
     * strings[14] version at or above it.
     */
    fun hasNewerVersion(q: JsonArray): Boolean {
        val version = Version2(strings[27])
        var channelObtained = ChannelInfo2.sharedValues
        val pluginsArray = q
        pluginsArray.forEach {
            val pluginObj = toObject(it as Document2)
            val pluginMinVersion = Version2(getString(pluginObj.get(strings[30])))
            if (version >= pluginMinVersion || channelObtained == null) {
                if (!pluginObj.has(strings[8]) || Version2(getString(pluginObj.get(strings[14]))) >= version || channelObtained == null) return true
            }
            if (channelObtained == null) return false
        }
        return false
    }

    fun parseItems(bs: ByteArray): Map<String, SourceHolder> {
        var channelObtained = ChannelInfo2.sharedValues
        val rootObj = FileUtils.parseBytes(bs, strings[4])
        val holderMap = mutableMapOf<String, SourceHolder>()
        val channelsArray = toArray(rootObj.get(strings[10]))
        channelsArray.forEach {
            val channelObj = toObject(it as Document2)
            // The holder is stored under the channel's strings[42] text, so a repeated key keeps
            // the later channel.
            if (hasNewerVersion(toArray(channelObj.get(strings[15]))) || channelObtained == null) holderMap[getString(channelObj.get(strings[42]))] =
                SourceHolder(toObject(channelObj.get(strings[2])))
            if (channelObtained == null) return holderMap
        }
        return holderMap
    }

    fun matchesFilter(q: SourceHolder, s: String): Boolean {
        val channelObtained = ChannelInfo2.sharedValues
        // These two codes match every holder without reading its fields.
        if (s != strings[24] && s != strings[28]) {
            val productFields = toArray(q.source.get(strings[0]))
            // no product fields means no restriction
            if (productFields.isNullOrEmpty()) return true
            productFields.forEach {
                val fieldString = getString(it as Document2)
                if (s == fieldString) return true
                // Each of these two special field values accepts exactly two codes and ends the
                // search either way.
                if (fieldString == strings[31]) return s == strings[39] || s == strings[41]
                if (fieldString == strings[20]) return s == strings[25] || s == strings[6]
                if (fieldString.startsWith(strings[43])) {
                    // codes listed between the prefix and the closing character
                    val listArray = fieldString.substring(6, fieldString.length - 1).split("|")
                    listArray.forEach {
                        if (s == it) return true
                    }
                    if (channelObtained == null) return false
                    // This moves to the next field. It is reached only when sharedValues is not
                    // null.
                    return@forEach
                }
                // A field without strings[38] names an array. The array is found under strings[9],
                // keyed by the field minus its first 5 chars, or under strings[1], keyed by the
                // field's inner part. Any other field gives an empty array.
                if (!fieldString.contains(strings[38])) {
                    val fieldArray = if (fieldString.startsWith(strings[37])) {
                        val depArray = fieldString.drop(5)
                        val depObject = toObject(q.source.get(strings[9]))
                        toArray(depObject.get(depArray))
                    } else if (fieldString.startsWith(strings[29])) {
                        toArray(toObject(q.source.get(strings[1])).get(fieldString.substring(6, fieldString.length - 1)))
                    } else jsonArrayOf()
                    fieldArray.forEach {
                        if (s == getString(it as Document2)) return true
                        val productID = getString(it as Document2)
                        if (productID.contains(strings[3])) {
                            // Entries that contain strings[3] become patterns after that text is
                            // replaced by strings[40].
                            if (Regex(productID.replace(strings[3], strings[40])).matches(s)) return true
                        }
                    }
                } else if (Regex(fieldString.replace(strings[3], strings[12])).matches(s)) return true
                if (channelObtained == null) return false
            }
            return false
        }
        return true
    }

    /**
     * The checks run in order: zero minutes, under 10 minutes, under 6 hours, under one day, under
     * 7 days, then anything longer. For example, 90 minutes gives toHours 1 and so returns
     * strings[11].
     */
    fun formatDuration(duration: Duration) =
        if (duration.toMinutes() == 0L) strings[26]
        else if (duration.toMinutes() < 10) strings[16]
        else if (duration.toHours() < 6) strings[11]
        else if (duration.toDays() == 0L) strings[22]
        else if (duration.toDays() < 7) strings[5]
        else strings[7]

    /**
     * String.format without a locale uses the default locale, so the decimal separator can vary
     * between machines.
     */
    fun formatDecimal(d: Double) = String.format(strings[35], d)
}
