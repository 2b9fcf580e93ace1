/*
 * Callback run with an app name and its property map that, when a property test passes, takes a
 * host part from a URL property and adds it to the caller's set unless it matches a pattern. Every
 * key, prefix, separator and the pattern are read from the companion's strings table, which is
 * built once at class load. The set is mutated in place, so a repeated host is stored only once.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class UrlHostCollector(
  private val hosts: MutableSet<String>
) : Lambda<Unit>(2), (String, Map<String, String>) -> Unit {

    override fun invoke(app: String, properties: Map<String, String>) {
        val flags = InstalledApp.getStrings()
        val value = properties[strings[5]]
        // When the property exists, its prefix decides; when it is absent, the test falls back to
        // whether InstalledApp.getStrings() returned non-null.
        if (if (value != null) value.startsWith(strings[4]) else flags != null) {
            // A missing URL property ends the call without adding anything.
            val url = properties[strings[11]] ?: return
            val host = if (url.startsWith(strings[13])) {
                // For URLs with this prefix the host comes from a different property, cut before
                // its first separator.
                val address = properties[strings[6]] ?: return
                address.substring(0, address.indexOf(strings[7]))
            } else {
                url.substring(0, url.indexOf(strings[8]))
            }
            // Hosts matching the pattern are left out of the set.
            if (!Regex(strings[12]).matches(host)) {
                hosts.add(host.removeSuffix(""))
            }
        }

    }

    companion object {
        // Decoded once at class load from two packed tables of length-prefixed chunks, each with its own key.
        private val strings: Array<String> = run {
            // Fourteen slots across both tables; each loop pass decodes one chunk into the next
            // slot.
            val result = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 18
            var key = 38
            var secondTable = false
            var pos = -1
            // The first chunk of a table has a fixed length; after each chunk, the char at pos
            // gives the next length, and the following pos++ skips that char.
            while (true) {
                pos++
                result[count++] = decryptString(key, toXorChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // When the first table runs out, the loop switches to the second with first length
                // 14 and key 41; running out again ends the loop.
                if (secondTable) {
                    break
                }
                data = ""
                length = data.length
                chunk = 14
                key = 41
                secondTable = true
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-char chunks get an extra XOR with 0xb before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with the table key xor a mask cycling every seven positions;
                // index 0 under key 38 uses 38 xor 33 = 7.
                val mask = when (index % 7) {
                    0 -> 33
                    1 -> 74
                    2 -> 88
                    3 -> 72
                    4 -> 52
                    5 -> 126
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
