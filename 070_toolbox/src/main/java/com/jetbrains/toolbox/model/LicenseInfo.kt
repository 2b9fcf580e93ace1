/*
 * Holds licensing fields, with serial names from @Gr, and every property except licenseRequired
 * has a default. The companion decodes a string table when the class loads. Its write$Self is
 * called by LicenseInfoSerializer.serialize between opening and closing the output.
 * LicenseInfoSerializer also reads strings[9] from here for its missing-field error.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Hl
import c.b.d.In

@Gs
data class LicenseInfo(
    @Gr("license_is_required")
    val licenseRequired: Boolean,
    @Gr("sales_code")
    val salesCode: String = "",
    @Gr("is_part_of")
    val isPartOf: String = "",
    @Gr("sales_codes_editions")
    val salesCodesEditions: List<String> = listOf(),
    @Gr("buy_url")
    val buyUrl: String = "",
    @Gr("major_release_date")
    val majorReleaseDate: String = ""
) {
    companion object {
        /**
         * Internal so that LicenseInfoSerializer can read entry 9 for its error message.
         */
        internal val strings: Array<String>

        init {
            // The string table is packed in two segments of length-prefixed chunks
            val obfuscated = arrayOfNulls<String>(10)
            var obfuscatedIndex = 0
            var key = ""
            var firstModulo = key.length
            var moduloToUse = 11
            var decodeKey = 4
            var secondSegment = false
            var firstIndex = -1
            // Each pass decodes moduloToUse characters after the current position, then takes the
            // next length from the character after that chunk. A second segment follows with its
            // own length and key, and the loop ends after it.
            while (true) {
                firstIndex++
                val subStringFrom = key.substring(firstIndex, firstIndex + moduloToUse)
                obfuscated[obfuscatedIndex++] = decodeString(decodeKey, toDecodeChars(subStringFrom))
                firstIndex += moduloToUse
                if (firstIndex < firstModulo) {
                    moduloToUse = key[firstIndex].code
                } else if (!secondSegment) {
                    secondSegment = true
                    key = ""
                    firstModulo = key.length
                    moduloToUse = 6
                    decodeKey = 13
                    firstIndex = -1
                } else {
                    break
                }
            }
            strings = obfuscated as Array<String>
        }

        @JvmStatic
        fun `write$Self`(self: LicenseInfo, output: Hd, serialDesc: GD) {
            output.a(serialDesc, 0, self.licenseRequired)
            if (self.salesCode != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.salesCode)
            }
            if (self.isPartOf != "" || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.isPartOf)
            }
            @Suppress("UNCHECKED_CAST") val typeSerial1: Gl<String> =
                (In.b as Gl<String>)
            // List equality is used, so any empty list counts as the default, not only the
            // listOf() instance.
            if (self.salesCodesEditions != listOf<String>() || output.a(serialDesc, 3)) {
                // The String element serializer is wrapped in Hl for the list, the same pairing
                // LicenseInfoSerializer uses to read index 3.
                output.a(serialDesc, 3, Hl(typeSerial1), self.salesCodesEditions)
            }
            if (self.buyUrl != "" || output.a(
                    serialDesc,
                    4
                )
            ) {
                output.a(serialDesc, 4, self.buyUrl)
            }
            if (self.majorReleaseDate != "" || output.a(serialDesc, 5)) {
                output.a(serialDesc, 5, self.majorReleaseDate)
            }
        }

        private fun toDecodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR before decodeString runs.
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 characters and is combined with the segment's key, so
                // the result depends on both position and segment.
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 3
                    2 -> 67
                    3 -> 16
                    4 -> 48
                    5 -> 9
                    else -> 100
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
