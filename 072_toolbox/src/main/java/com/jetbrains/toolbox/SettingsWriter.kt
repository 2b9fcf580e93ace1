/*
 * Writes a ReleaseFilter into an fR node. The channel is always written under the first table
 * string, while minVersion, platform and skippedIds go through node.c only when present or
 * non-empty, so absent fields are left out rather than written as nulls. The key table is filled
 * at class load by two unpack passes into one list.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class SettingsWriter(
    private val filter: ReleaseFilter
) : (fR) -> Unit {

    override fun invoke(node: fR) {

        node.a(nodes[0], filter.channel)

        if (filter.minVersion != null) {
            node.c(
                nodes[3],
                filter.minVersion!!.raw
            )
        }

        if (filter.platform != null) {
            node.c(
                nodes[4],
                filter.platform!!.properties
            )
        }

        // An empty skippedIds list writes no key at all, not an empty array.
        if (filter.skippedIds.isNotEmpty()) {
            node.c(
                nodes[2],
                filter.skippedIds.map { skipped(it) }.toArrayElement()
            )
        }
    }

    companion object {
        // ключи JSON хранятся зашифрованными и расшифровываются при загрузке класса
        private val nodes: Array<String> = mutableListOf<String>().also {
            // Strings from this pass take the lower indices; the second pass appends after them,
            // so nodes[2], nodes[3] and nodes[4] depend on how many chunks each pass yields.
            unpack("", 16, 122, it)
            unpack("", 14, 86, it)
        }.toTypedArray()

        // строка состоит из кусков, перед каждым следующим куском стоит его длина
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                out.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 111
                    1 -> 88
                    2 -> 91
                    3 -> 81
                    4 -> 6
                    5 -> 76
                    else -> 7
                }
                // Key 122 with mask 111 at index 0 gives 122 xor 111 = 21; with mask 7 at index 6
                // it gives 125.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
