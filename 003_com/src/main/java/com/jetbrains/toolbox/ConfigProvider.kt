/*
 * ConfigProvider copies a ReleaseFilter onto the node it is invoked with. The channel always goes
 * to node.a. The minimum version info, platform info and skipped ids go to node.c, each only when
 * present. Keys come from a table that the companion builds once by splitting and XOR-decoding two
 * packed blocks in order.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ConfigProvider(private val releaseFilter: ReleaseFilter) : (fR) -> Unit {

    override fun invoke(node: fR) {
        node.a(KEYS[4], releaseFilter.channel)

        // The minimum version is skipped when null, so the node gets no entry under that key
        // rather than a null value.
        releaseFilter.minimumVersion?.let {
            node.c(KEYS[3], it.info)
        }

        ReleaseFilter.platformOf(releaseFilter)?.let {
            node.c(KEYS[1], it.info)
        }

        // Each skipped id goes through JsonNodes.toNode, and the results are wrapped by
        // JsonNodes.toArrayNode. An empty set writes nothing.
        val skippedIds = ReleaseFilter.skippedIdsOf(releaseFilter)

        if (skippedIds.isNotEmpty()) {
            node.c(KEYS[0], JsonNodes.toArrayNode(skippedIds.map { JsonNodes.toNode(it) }))
        }
    }

    private companion object {
        // Field names are stored encrypted in two packed blocks
        private val KEYS: Array<String> = ArrayList<String>(5).also {
            // The blocks are appended in call order, so the second block's segments get the
            // indices after the first block's.
            unpack("", '\u000e', 24, it)
            unpack("", '\u000e', 65, it)
        }.toTypedArray()

        // Splits the length-prefixed segments of a packed block and decodes each one
        private fun unpack(packed: String, firstLength: Char, key: Int, into: MutableList<String>) {
            var length = firstLength.code
            var start = 0
            while (true) {
                into.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) return
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask pattern repeats every seven characters, so position 9 uses the same
                // mask as position 2.
                val mask = when (i % 7) {
                    0 -> 70
                    1 -> 11
                    2 -> 75
                    3 -> 84
                    4 -> 105
                    5 -> 108
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
