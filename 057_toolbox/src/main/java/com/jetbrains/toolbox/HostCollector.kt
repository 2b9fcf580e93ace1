/*
 * Adds host names taken from a header map to the shared hosts set. collect first requires the
 * header under strings[8] to pass StringsKt.a against strings[4], then picks its source header:
 * the one under strings[13], or, when that value passes another StringsKt.a check, the one under
 * strings[2]. The host is the prefix before the position StringsKt.b returns, and it is added only
 * if the Bp check rejects it. The string table is decoded from two blocks, the second starting
 * where unpack reports the first ended.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.v2
import kotlin.jvm.internal.Lambda
import kotlin.text.Bp
import kotlin.text.StringsKt

internal class HostCollector(private val hosts: MutableSet<String>) : Lambda<Unit>(2),
    v2<String, Map<String, String>, Unit> {

    override fun a(uri: String, headers: Map<String, String>) {
        collect(uri, headers)
    }

    fun collect(uri: String, headers: Map<String, String>) {
        val marker = headers[strings[8]]
        if (marker != null && StringsKt.a(marker, strings[4], false, 2, null)) {
            // A missing header ends the call without adding anything; the same holds for the
            // header under strings[2] below.
            val value = headers[strings[13]] ?: return
            val host =
                if (StringsKt.a(value, strings[0], false, 2, null)) {
                    val other = headers[strings[2]] ?: return
                    other.substring(0, StringsKt.b(other, strings[10], 0, false, 6, null))
                } else {
                    value.substring(0, StringsKt.b(value, strings[3], 0, false, 6, null))
                }
            if (!Bp(strings[11]).b(host)) {
                // The set ignores duplicates, so repeated calls with the same host leave a single
                // entry.
                hosts.add(StringsKt.a(host, ""))
            }
        }
    }

    companion object {
        // Encrypted string table: two packed blocks of length-prefixed chunks, decoded with different keys.
        @Suppress("UNCHECKED_CAST")
        private val strings = run {
            val result = arrayOfNulls<String>(14)
            val count = unpack(result, 0, "", '\u001b'.code, 111)
            // unpack returns the next free slot, so the second block, decoded with key 110,
            // continues right after the first.
            unpack(result, count, "", '5'.code, 110)
            result as Array<String>
        }

        private fun unpack(result: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return count
                }
                chunkLength = encoded[offset].code
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask =
                    when (index % 7) {
                        0 -> 52
                        1 -> 47
                        2 -> 69
                        3 -> 55
                        4 -> 39
                        5 -> 89
                        else -> 14
                    }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }

        private fun toXorChars(s: String): CharArray {
            return s.toCharArray().also {
                if (it.size < 2) it[0] = (it[0].code xor 0xe).toChar()
            }
        }
    }
}
