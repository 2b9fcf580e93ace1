/*
 * Turns off a per-name setting for each item whose expiry time is earlier than the item's
 * timestamp. The setting key comes from a table decoded once when the class loads. It uses the
 * same length-prefixed chunking and cycling XOR masks as the entry writer.
 */
package com.jetbrains.toolbox

import java.time.Instant

internal class ExpiredEntryLambda(
    private val items: List<AppInfo>,
    private val expiryTimes: Map<String, Instant>
) : (Settings) -> Unit {

    companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(2)
            // A single run fills the table from slot 0, and strings[1] is the key written below.
            unpack("", 2, 56, result, 0)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Splits a packed source into chunks; every chunk after the first is prefixed by its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                into[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
            return count
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 122
                    2 -> 59
                    3 -> 111
                    4 -> 75
                    5 -> 29
                    else -> 28
                }
                // Each char is XORed with the key combined with a mask that cycles every seven
                // positions, so index 7 reuses the mask of index 0.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(settings: Settings) {
        val debug = AppContext.sharedValues

        for (item in items) {
            val name = item.name

            if (expiryTimes.containsKey(name)) {
                // A name that is present with no value falls back to Instant.MAX, which is never
                // earlier than any timestamp, so that item stays unchanged. With expiry 10:00 and
                // timestamp 11:00, the setting is set to false.
                val expiryTime = expiryTimes[name] ?: Instant.MAX

                if (expiryTime < item.timestamp) {
                    settings.setValue(name, strings[1], false)
                }
            }

            if (debug == null) break
        }
    }
}
