/*
 * Writes false under the first decoded key for every project whose name has an entry in lastSeen
 * that is earlier than the project's timestamp. Projects missing from lastSeen, and projects whose
 * last-seen instant is at or after their timestamp, are left untouched. The only effect is the
 * setValue calls on the given store.
 */
package com.jetbrains.toolbox

import java.time.Instant

internal class StaleItemFilter(
    private val items: List<ProjectInfo>,
    private val lastSeen: Map<String, Instant>
) : (SettingsStore) -> Unit {
    override fun invoke(settings: SettingsStore) = filterStale(settings)

    fun filterStale(settings: SettingsStore) {
        // If two items share a name, each is checked against the same lastSeen instant, and both
        // may write the same key.
        items.forEach { item ->
            val name = item.name
            if (name in lastSeen) {
                // lastSeen[name] has a nullable type; falling back to Instant.MAX means such an
                // entry is never earlier than a timestamp, so it is skipped. A last-seen instant
                // at epoch second 100 against a timestamp at second 200 writes false; equal
                // instants do not.
                val last = lastSeen[name] ?: Instant.MAX
                if (last < item.timestamp) settings.setValue(name, strings[0], false)
            }
        }
    }
    companion object {
        // Encrypted string table, decoded from one length-prefixed block
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val values = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = source.length
            // The first segment is 6 chars; each later length comes from the char code after the
            // previous segment.
            var segment = 6
            var pos = -1
            while (true) {
                pos++
                values[index++] = decodeString(21, toXorChars(source.substring(pos, pos + segment)))
                pos += segment
                if (pos >= length) break
                segment = source[pos].code
            }
            values as Array<String>
        }
        /**
         * The XOR mask repeats every seven chars and is combined with the key 21.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 114
                    2 -> 42
                    3 -> 92
                    4 -> 116
                    5 -> 10
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) c[0] = (c[0].code xor 93).toChar()
            return c
        }
    }
}
