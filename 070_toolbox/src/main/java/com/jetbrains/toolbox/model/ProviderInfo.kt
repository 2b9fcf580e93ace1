/*
 * Holds a provider's name plus url and githubName, both defaulting to empty. The companion's
 * writeSelf always writes the name, and writes each optional field when it is non-empty or when
 * output.a returns true for its index. The extra constructor turns presence bits back into values
 * and requires the name. toString and the missing-name error take their text from a seven-entry
 * table decoded on first companion access.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gs
data class ProviderInfo(
    val name: String,
    val url: String = "",
    @Gr(value = "github_name") val githubName: String = ""
) {

    // Used by the serializer: the bits of seen1 tell which fields were present in the input.
    constructor(
        seen1: Int,
        name: String?,
        url: String?,
        @Gr(value = "github_name") githubName: String?,
        serializationConstructorMarker: Il?
    ) : this(
        if ((seen1 and 1) == 0) throw bn(strings[5]) else name!!,
        if ((seen1 and 2) != 0) url!! else "",
        if ((seen1 and 4) != 0) githubName!! else ""
    )

    companion object {
        // Built with the companion, so it is ready before the mask constructor or toString indexes
        // it.
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: ProviderInfo, output: Hd, serialDesc: c.b.b.GD) {
            output.a(serialDesc, 0, self.name)
            // ProviderInfo("n") has url and githubName empty, so fields 1 and 2 are written only
            // if output.a returns true for index 1 or 2. Field 0 is always written.
            if ((self.url != "") || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.url)
            }
            if ((self.githubName != "") || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.githubName)
            }
        }

        // Both runs use key 113. The second run fills the same seven-slot array from the index the
        // first run returned.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(7)
            val next = decodeSegment("", 6, 113, decoded, 0)
            decodeSegment("", 2, 113, decoded, next)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Reads length-prefixed chunks from the packed string and decodes each one with the given key.
        private fun decodeSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                target[index++] = decodeString(key, decodeChars(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    return index
                }
                // The character right after each chunk gives the next chunk's length, so the next
                // chunk starts one position past it.
                length = packed[position].toInt()
                position++
            }
        }

        private fun decodeChars(encodedString: String): CharArray {
            val charArray = encodedString.toCharArray()

            return if (charArray.size < 2) {
                val char = charArray[0].toInt()
                charArray[0] = (char xor 0x3d).toChar()
                charArray
            } else {
                charArray
            }
        }

        private fun decodeString(mask: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The table index repeats every seven characters, so character 9 uses the value
                // listed for 2.
                val maskValue = when (i % 7) {
                    0 -> 0x49
                    1 -> 0x2c
                    2 -> 0x01
                    3 -> 0x2c
                    4 -> 0x17
                    5 -> 0x39
                    6 -> 0x3d
                    else -> 0x49
                }
                val char = chars[i].toInt()
                chars[i] = (char xor (mask xor maskValue)).toChar()
            }
            return chars.concatToString().intern()
        }
    }

    override fun toString(): String {
        // Table entries 1, 3 and 2, in that order, go before name, url and githubName.
        return StringBuilder().append(strings[1]).append(name).append(strings[3]).append(url)
            .append(strings[2]).append(githubName).append("").toString()
    }
}
