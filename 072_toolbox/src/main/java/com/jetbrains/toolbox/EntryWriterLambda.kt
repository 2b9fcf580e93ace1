/*
 * Writes one AppInfo's fields into an fR receiver, using keys from a table built once when the
 * class loads. Scalar fields go through a. The links go through c as one array, each link
 * converted with toResource first. One value, chosen from version or homepage, is registered in
 * DataUriCache and stored under its own key, but only when that value is non-empty.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class EntryWriterLambda(
    private val appInfo: AppInfo
) : (fR) -> Unit {

    companion object {
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            // Both unpack calls fill one 10-slot table. The second call starts at the count the
            // first call returns, so its strings follow the first batch.
            val result = arrayOfNulls<String>(10)
            val count = unpack("", 13, 6, result, 0)
            unpack("", 12, 5, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Splits a packed source into chunks; every chunk after the first is prefixed by its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            // pos starts at -1, so the first increment lands on 0. After each chunk, the character
            // at pos gives the next length, and the next increment skips it. With firstLength 3,
            // the first chunk spans 0 to 3 and the second starts at 4.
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
                // Single-character values get an extra XOR with a fixed constant before decode
                // runs.
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 112
                    2 -> 121
                    3 -> 96
                    4 -> 28
                    5 -> 34
                    else -> 61
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(json: fR) {
        val debug = AppContext.sharedValues

        json.a(strings[5], appInfo.id)
        json.a(strings[4], appInfo.name)
        json.a(strings[6], appInfo.enabled)
        json.a(strings[8], appInfo.uuid)
        json.a(strings[0], appInfo.timestamp.toEpochMilli())

        json.c(strings[2], arrayFrom(mutableListOf<fR>().apply {
            for (l in appInfo.links) {
                add(l.toResource())
                if (debug == null) break
            }
        }))

        // Location decides which field is preferred: a match with strings[9] favours homepage, and
        // otherwise version comes first. With version v and homepage h, location strings[9] yields
        // h, while any other location yields v.
        val toggled = when {
            appInfo.location == strings[7] && appInfo.version.isNotEmpty() -> appInfo.version
            appInfo.location == strings[9] && appInfo.homepage.isNotEmpty() -> appInfo.homepage
            appInfo.version.isNotEmpty() -> appInfo.version
            appInfo.homepage.isNotEmpty() -> appInfo.homepage
            else -> ""
        }

        if (toggled.isNotEmpty()) {
            json.a(strings[3], DataUriCache.register(toggled))
        }
    }
}
