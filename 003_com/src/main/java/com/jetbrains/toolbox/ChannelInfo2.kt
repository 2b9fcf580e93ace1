/*
 * Wraps one property object describing a channel, filled from an EncodedContent with an optional
 * beta label or from an AnalysisResult, and orders channels for display. Every property key is an
 * entry of a string table that the companion decodes once, before any instance exists, so the
 * accessors and both constructors share the same key strings. Equality and hashing use the
 * property object alone, so two instances holding equal properties behave as one in sets and maps.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ChannelInfo2 constructor(content: EncodedContent, beta: String = "") : Comparable<ChannelInfo2> {
    private val properties: fR = buildObject().apply {
        if (beta.isNotEmpty()) {
            // A non-empty beta label takes the slot that would otherwise hold the content's short
            // name.
            a(strings[12], beta)
        } else {
            a(strings[12], content.getShortName())
        }
        a(strings[19], content.getName())
        a(strings[18], false)
        a(strings[14], SignatureCache.lookupKey(content.getDescription()))
    }

    @JvmName("getResult") fun getResult() = buildObject(ValueWriter(properties))

    @JvmName("isEnabled") fun isEnabled() = properties.a(strings[13]).asBoolean(false)

    @JvmName("getDisplayName") fun getDisplayName(): String = properties.a(strings[11]).o()

    @JvmName("getDescription") fun getDescription(): String = properties.a(strings[5]).o()

    @JvmName("getSortName") private fun getSortName(): String = properties.a(strings[3]).o()

    @JvmName("isPinned") private fun isPinned() = properties.a(strings[10]).asBoolean(false)

    /**
     * Delegation runs the primary initializer first, so the write under strings[18] here comes
     * after the false written there for the same key.
     */
    constructor(analysisResult: AnalysisResult, beta: String) : this(analysisResult.settings, beta) {
        properties.a(strings[18], true)
        properties.a(strings[4], analysisResult.detected)
        properties.a(strings[2], analysisResult.channelId)
    }

    /**
     * Enabled sorts before disabled; disabled ones order by sort name alone; among enabled ones,
     * unpinned precede pinned and sort name then decides. Example: enabled-unpinned A,
     * enabled-pinned B and disabled C order as A, B, C.
     */
    override operator fun compareTo(other: ChannelInfo2): Int {
        return if (isEnabled() != other.isEnabled())
            if (isEnabled())
                -1
            else
                1
        else if (!isEnabled())
            getSortName().compareTo(other.getSortName())
        else if (isPinned() != other.isPinned())
            if (isPinned())
                1
            else
                -1
        else
            getSortName().compareTo(other.getSortName())
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChannelInfo2

        if (properties != other.properties) return false

        return true
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from the two encoded blocks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The array size must match the total number of entries that both blocks yield.
            val result = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = '\n'.toInt()
            var index = -1
            var key = 52
            var secondBlock = false
            while (true) {
                // Skips the length character in front of each entry, or moves from -1 to 0 on the
                // first pass; the slice then takes that many characters.
                index++
                result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].toInt()
                    continue
                }
                // Reaching the end of the first block switches once to the second block with its
                // own key and first-entry length; reaching the end of the second block returns the
                // finished table.
                if (secondBlock) {
                    return result as Array<String>
                }
                data = ""
                length = "".length
                chunk = '\u000c'.toInt()
                index = -1
                key = 98
                secondBlock = true
            }
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x69).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Masks repeat every seven positions, so position 8 uses the same mask as position
                // 1, and each mask is combined with the block key.
                val mask = when (i % 7) {
                    0 -> 36
                    1 -> 116
                    2 -> 75
                    3 -> 94
                    4 -> 104
                    5 -> 17
                    else -> 105
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
