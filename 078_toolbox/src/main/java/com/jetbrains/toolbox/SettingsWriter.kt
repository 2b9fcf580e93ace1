/*
 * Copies an UpdateFilter into a given fR. The filter's name always goes through node.a, while the
 * minimum version's raw form, the platform's properties and the skipped ids go through node.c only
 * when present. Field names come from a string table decoded once at class load from two blocks
 * that share one index.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class SettingsWriter(private val filter: UpdateFilter) : (fR) -> Unit {
    private companion object {
        // Two encoded blocks, each a run of length-prefixed segments decoded with its own key.
        private val strings: Array<String> = run {
            val result = Array(5) { "" }
            var index = 0
            for ((text, firstLength, key) in arrayOf(Triple("", 14, 79), Triple("", 14, 41))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    result[index++] = decode(key, unpack(text.substring(pos, pos + length)))
                    pos += length
                    if (pos >= text.length) break
                    length = text[pos].code
                    pos++
                }
            }
            result
        }

        private fun unpack(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x7f).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 8
                    1 -> 52
                    2 -> 16
                    3 -> 35
                    4 -> 124
                    5 -> 58
                    else -> 127
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
    
    override fun invoke(node: fR) {
        // When Checks.getState() returns null, the skipped-id loop below keeps only the first id.
        val guard = Checks.getState()
        // The apply blocks take the result of a as receiver but write through node itself, so
        // every write targets the same fR.
        node.a(strings[1], filter.getName()).apply {
            if (filter.getMinVersionOrNull() != null) node.c(strings[3], filter.getMinVersionOrNull()!!.getRaw())
        }.apply {
            val platform = filter.getPlatformOf()
            if (platform != null) node.c(strings[4], platform.getProperties())
        }.apply {
            // An empty id list writes nothing under this key rather than an empty array.
            if (filter.getSkippedIdsOf().isNotEmpty()) {
                val nodes = buildList {
                    for (id in filter.getSkippedIdsOf()) {
                        add(ItemUtils.toNode(id))
                        if (guard == null) break
                    }
                }
                node.c(strings[0], ItemUtils.toArrayFrom(nodes))
            }
        }
    }
}
