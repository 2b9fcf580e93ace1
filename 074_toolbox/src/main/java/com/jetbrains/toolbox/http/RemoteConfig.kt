/*
 * Holds a named endpoint's URL and a timeout in milliseconds that defaults to 10000, with the
 * hooks its serializer uses. Writing goes through writeSelf, which passes name and url on
 * unconditionally. Reading goes through the bitmask constructor, which rejects a missing name or
 * url and fills in the default timeout.
 */
package com.jetbrains.toolbox.http

import c.b.H5
import c.b.Ib
import c.b.b.Im
import c.b.bn
import c.b.c.IX
import c.b.d.J5
import kotlin.aA
import kotlin.jvm.wC
import kotlin.o9
import kotlin.oR

@Ib
data class RemoteConfig(
    val name: String,
    val url: String,
    val timeoutMillis: Long = 10000,
) {
    /**
     * Each bit of seen1 marks one property as present: 1 for name, 2 for url, 4 for timeoutMillis.
     * With seen1 = 3 the timeout becomes 10000 whatever value is passed in, and a clear bit 1 or 2
     * throws bn.
     */
    @oR("This synthesized declaration should not be used directly", o9(""), aA.HIDDEN)
    constructor(
        seen1: Int,
        name: String?,
        url: String?,
        timeoutMillis: Long,
        serializationConstructorMarker: J5?,
    ) : this(
        if (seen1 and 1 == 0) throw bn(strings[8]) else name!!,
        if (seen1 and 2 == 0) throw bn(strings[4]) else url!!,
        if (seen1 and 4 == 0) 10000L else timeoutMillis,
    )

    companion object RemoteConfigCompanion {
        private val strings: Array<String> = decodeStrings()

        fun serializer(): H5<RemoteConfig> = RemoteConfigSerializer

        // The timeout is only written when it differs from the default or the format asks for defaults.
        @wC
        fun writeSelf(self: RemoteConfig, output: IX, serialDesc: Im) {
            // Element indices 0 to 2 follow the order that the serializer's descriptor registers
            // and that deserialize matches on.
            output.a(serialDesc, 0, self.name)
            output.a(serialDesc, 1, self.url)
            if (self.timeoutMillis != 10000L || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.timeoutMillis)
            }
        }

        // Rebuilds the string table from its encoded, length-prefixed form.
        private fun decodeStrings(): Array<String> {
            val table = Array(10) { "" }
            var count = 0
            // Entries from both groups fill the table in sequence, because count carries over from
            // the first group to the second.
            for ((key, encoded, firstLength) in listOf(Triple(40, "", 18), Triple(81, "", 5))) {
                var position = 0
                var length = firstLength
                while (true) {
                    table[count++] = decode(key, encoded.substring(position, position + length))
                    position += length
                    if (position >= encoded.length) break
                    // After each entry, one char's code gives the next entry's length. So
                    // firstLength 5 followed by a char of code 3 yields an entry of 5 chars, then
                    // one of 3.
                    length = encoded[position].code
                    position++
                }
            }
            return table
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x13).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 56
                    1 -> 71
                    2 -> 82
                    3 -> 94
                    4 -> 26
                    5 -> 113
                    else -> 19
                }
                // Example: key 40 at index 8 uses mask 71 (8 % 7 = 1), so that char is XORed with
                // 40 xor 71 = 111.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
