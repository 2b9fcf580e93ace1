/*
 * Adds host names taken from parsed URI query maps to a mutable set supplied by the caller. The
 * URI string argument is never read; only the query map matters. A query counts only when one
 * parameter starts with an expected prefix. The host comes from one parameter or, when that value
 * starts with a given prefix, from a different parameter, cut off at a separator. Values that
 * match a pattern are skipped, and the rest pass through StringsKt.a before they are stored.
 */
package com.jetbrains.toolbox

import kotlin.text.StringsKt

internal class HostCollector(private val hosts: MutableSet<String>) : (String, Map<String, String>) -> Unit {
    override fun invoke(uri: String, query: Map<String, String>) {
        // A missing key and a value that does not match both make this expression something other
        // than true, so the query is ignored.
        if (query[strings[7]]?.startsWith(strings[0]) != true) return

        // Without a host parameter the method returns without adding anything.
        val host = query[strings[9]] ?: return
        val hostAndPort = when {
            host.startsWith(strings[5]) -> {
                val value = query[strings[11]] ?: return
                value.substring(0, value.indexOf(strings[12]))
            }

            else -> host.substring(0, host.indexOf(strings[13]))
        }

        // Only values that do not match go into the set. Because it is a set, a host seen twice is
        // stored once.
        if (!hostAndPort.matches(Regex(strings[2]))) {
            hosts.add(StringsKt.a(hostAndPort, ""))
        }
    }

    companion object {
        // Packed string table: length-prefixed entries in two segments, each with its own key
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(14)
            var count = 0
            // Each segment is unpacked with its own key. The count keeps going across both
            // segments, so their entries fill one shared table in order.
            for ((data, firstLength, key) in listOf(Triple("", 10, 56), Triple("", 4, 24))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, unmask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // After each entry, the code of the next character gives the length of the
                    // following entry.
                    length = data[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 96
                    1 -> 85
                    2 -> 72
                    3 -> 35
                    4 -> 68
                    5 -> 34
                    else -> 43
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
