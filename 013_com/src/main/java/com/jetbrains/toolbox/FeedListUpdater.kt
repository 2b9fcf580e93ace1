/*
 * Refreshes a SettingsRepository's two item lists from its source provider inside a coroutine
 * scope. The force flag goes straight to collectItems, and when both returned lists are empty,
 * throwWrapped is called with a table message. Each list replaces the stored one only if it
 * differs. Any replacement sets the caller-owned changed flag, which this class only ever sets to
 * true and never resets.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import org.tinylog.Za.ZVk

class FeedListUpdater(private val repository: SettingsRepository, val force: Boolean, val changed: Ref.BooleanRef) {
    private companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table: two blocks of length-prefixed entries, each block with its own key
            val table = Array(8) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 8
            var key = 7
            var pos = -1
            var lastBlock = false
            while (true) {
                pos++
                table[count++] = decode(key, flip(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                length = "".length
                chunk = 23
                key = 37
                pos = -1
            }
            strings = table
        }

        private fun flip(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-char entries are altered here.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 58
                    2 -> 52
                    3 -> 73
                    4 -> 74
                    5 -> 20
                    else -> 73
                }
                // The mask cycles over seven values and is xored with the block's key before it is
                // applied to each char.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend operator fun CoroutineScope.invoke() {
        ZVk.Za(strings[5])

        // Both lists come from a single collectItems result.
        val collected = repository.sourceProvider.collectItems(force)
        val potentialVersions = collected.feedItems
        val potentialPatches = collected.patchItems

        if (potentialVersions.isEmpty()&&potentialPatches.isEmpty()) {
            ZVk.Zb(strings[7])
            throwWrapped(strings[6])
        }

        // Interleaves table entries with the counts; with 3 versions and 0 patches it reads
        // strings[1], 3, strings[0], 0, strings[4].
        ZVk.Zb("${strings[1]}${potentialVersions.size}${strings[0]}${potentialPatches.size}${strings[4]}")

        // The lists are compared with equals, so an equal fresh list leaves both the repository
        // and the flag untouched.
        if (potentialVersions != repository.entries) {
            repository.entries = potentialVersions
            changed.element = true
        }

        if (potentialPatches != repository.secondaryEntries) {
            repository.secondaryEntries = potentialPatches
            changed.element = true
        }

    }

}
