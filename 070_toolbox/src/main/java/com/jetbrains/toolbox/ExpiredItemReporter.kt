/*
 * Settings callback that walks the project records and sets one named project flag to false for
 * each record whose path has an expiry instant earlier than its last-modified time. The flag name
 * comes from a two-slot table that the companion builds once when it loads, by splitting one
 * packed literal into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.time.Instant

internal class ExpiredItemReporter(
    private val entries: List<ProjectRecord>,
    private val expiryMap: Map<String, Instant>,
) : kotlin.jvm.functions.Function1<ToolboxSettings, kotlin.Unit> {
    override fun invoke(settings: ToolboxSettings): kotlin.Unit {
        for (record in entries) {
            val path = record.getPath()
            // Records whose path is absent from the map are skipped.
            if (expiryMap.containsKey(path)) {
                // Because containsKey was checked first, Instant.MAX applies only to a key mapped
                // to null. MAX is never earlier than another instant, so such a record keeps its
                // flag.
                val instant = expiryMap.get(path) ?: java.time.Instant.MAX
                // The comparison is strict, so an expiry equal to the last-modified time leaves
                // the flag unchanged.
                if (instant < record.getLastModified()) {
                    settings.setProjectFlag(path, messages[0], false)
                }
            }
        }
        return kotlin.Unit.INSTANCE
    }

    private companion object {
        // The messages are stored masked in one packed literal and restored at class load.
        private val messages: Array<String> = unpack("", 6, 118, 2)

        /**
         * Returns a new table of the given size, and any slot that no chunk reaches keeps its
         * empty initial value.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, size: Int): Array<String> {
            val table = Array(size) { "" }
            var count = 0
            var chunkLength = firstLength
            var index = -1
            do {
                index++
                table[count++] = decode(key, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                val more = index < packed.length
                if (more) {
                    chunkLength = packed[index].code
                }
            } while (more)
            return table
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 14
                    2 -> 93
                    3 -> 17
                    4 -> 74
                    5 -> 100
                    else -> 80
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
