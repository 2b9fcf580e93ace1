/*
 * Callback for each policy id and its settings map that extracts a host prefix and adds it to the
 * shared mutable set. The set belongs to the caller and is only ever added to. policyId is not
 * read. Which entry supplies the text depends on the prefix of another entry's value.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda
import kotlin.text.B3

internal class HostCollector(private val hosts: MutableSet<String>) : Lambda<Unit>(2), Function2<String, Map<String, String>, Unit> {
    override fun invoke(policyId: String, securityPolicy: Map<String, String>) {
        // A missing entry yields null, which is not true, so that policy is skipped.
        if (securityPolicy[strings[5]]?.startsWith(strings[8]) == true) {
            // Without this entry nothing is added.
            val value = securityPolicy[strings[11]] ?: return
            // Values with this prefix take their text from a different entry. Either way the text
            // is cut before the first separator, and if the separator is absent, indexOf gives -1
            // and substring throws.
            val r = if (value.startsWith(strings[9])) {
                val address = securityPolicy[strings[10]] ?: return
                address.substring(0, address.indexOf(strings[6]))
            } else {
                value.substring(0, value.indexOf(strings[3]))
            }
            // The result is added only when B3 built from strings[2] returns false from b. The set
            // ignores duplicates.
            if (!B3(strings[2]).b(r)) {
                hosts.add(r.removePrefix(""))
            }
        }
    }

    companion object {
        // Encrypted string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Fourteen slots are filled by two unpack calls, the second continuing at the first's
            // returned index.
            val decoded = arrayOfNulls<String>(14)
            val count = unpack("", '5'.code, 56, decoded, 0)
            unpack("", '\u0012'.code, 73, decoded, count)
            decoded as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun unpack(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, toMaskedChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) return count
                length = source[index].code
            }
        }

        /**
         * Only one-char chunks get the extra xor with 0x4b.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        /**
         * The salt repeats every seven chars. Each char is xored with key xor salt, then the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 117
                    1 -> 48
                    2 -> 113
                    3 -> 53
                    4 -> 35
                    5 -> 25
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
