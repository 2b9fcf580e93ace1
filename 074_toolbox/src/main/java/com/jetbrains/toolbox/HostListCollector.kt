/*
 * Gathers host names into a caller-owned mutable set from a per-store map of string entries.
 * collectHost first decides from one entry whether the store counts, falling back to
 * AppFlags.emptyHostname() when that entry is absent. It then picks one of two entries, cuts the
 * host out of it, and adds the host only when Cw(strings[1]).b returns false. All keys and
 * separators come from a fourteen-entry string table that is built once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.text.Cw
import kotlin.text.StringsKt

internal class HostListCollector(private val hosts: MutableSet<String>) :
    (String, Map<String, String>) -> Unit {

    override fun invoke(storeName: String, firstEntry: Map<String, String>) {
        collectHost(storeName, firstEntry)
    }

    fun collectHost(storeName: String, firstEntry: Map<String, String>) {
        val strings = strings
        val emptyHostname = AppFlags.emptyHostname()
        // A missing entry falls back to the flag, and any non-zero emptyHostname() makes the store
        // count.
        val value = firstEntry[strings[9]]?.let { StringsKt.a(it, strings[7], false, 2, null) } ?: (emptyHostname != 0)
        if (value) {
            // Without this entry nothing is added; the early return leaves the set unchanged.
            val str2 = firstEntry[strings[6]] ?: return
            // The branch picks which entry supplies the host. In both cases the host is the prefix
            // that ends at the index StringsKt.b returns.
            val substring = if (StringsKt.a(str2, strings[13], false, 2, null)) {
                val str3 = firstEntry[strings[0]] ?: return
                str3.substring(0, StringsKt.b(str3, strings[10], 0, false, 6, null))
            } else {
                str2.substring(0, StringsKt.b(str2, strings[12], 0, false, 6, null))
            }
            if (!Cw(strings[1]).b(substring)) {
                // Because hosts is a set, a host already present is kept only once.
                hosts.add(StringsKt.a(substring, ""))
            }
        }
    }


    companion object {
        private fun decodeChars(input: String): CharArray {
            val charArray = input.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 0x17).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, value: CharArray): String {
            var i = 0
            val count = value.size
            while (true) {
                if (count <= i) {
                    return String(value).intern()
                }
                val c = value[i]
                val n = when (i % 7) {
                    0 -> 13
                    1 -> 19
                    2 -> 127
                    3 -> 102
                    4 -> 15
                    5 -> 102
                    else -> 23
                }
                value[i++] = ((n xor key) xor c.code).toChar()
            }
        }

        // The table is built from two encoded parts, each with its own key.
        private val strings = run {
            // Both loops write through the shared counter i, so the entries from the second part
            // follow those from the first in the array.
            val strings = Array(14) { "" }
            var i = 0
            var index = """""" + ""
            var length = index.length
            var num = 4
            var t = -1
            while (true) {
                t++
                val item = decodeString(7, decodeChars(index.substring(t, t + num)))
                strings[i++] = item
                t += num
                if (t >= length) {
                    break
                }
                // The char after each segment gives the length of the next segment, and the loop
                // ends once the cursor reaches or passes the end of the text.
                num = index[t].code
            }
            index = ""
            length = index.length
            num = 4
            t = -1
            while (true) {
                t++
                val item = decodeString(86, decodeChars(index.substring(t, t + num)))
                strings[i++] = item
                t += num
                if (t >= length) {
                    break
                }
                num = index[t].code
            }
            strings
        }
    }
}
