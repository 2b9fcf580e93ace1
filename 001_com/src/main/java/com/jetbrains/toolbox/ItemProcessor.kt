/*
 * Runs a suspendable action on each installed tool whose install path matches none of the given
 * files, wrapping each run in a CleanupTask with the shared progress controller. A failure is
 * logged and collected, and the remaining tools still run; all collected errors are rethrown
 * together at the end. Log text comes from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ItemProcessor(
    private val items: List<InstalledTool>,
    private val files: List<File>,
    private val action: suspend InstalledTool.() -> Unit,
    private val context: ProgressController
) {
    suspend fun processItems() {
        val errors = mutableListOf<Throwable>()
        for (item in items) {
            // Matching relies on File equality of the path as written, not on resolving it to a
            // real location.
            if (files.contains(File(item.installPath))) {
                Logger.info("${strings[2]}${item.settings.installPath}${strings[6]}")
                continue
            }
            Logger.info("${strings[3]}${item}")
            try {
                CleanupTask(item, { action(item) }, context).runCleanup()
            } catch (e: Throwable) {
                Logger.b("${strings[7]}${item.installPath}${e.message}")
                errors.add(e)
            }
        }
        if (errors.isNotEmpty()) {
            ErrorThrower.throwCombined(errors)
        }
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Each encoded block is a run of chunks; every chunk after the first is prefixed by its length as a char
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(9)
            var count = 0
            // Each triple gives a block's encoded data, the length of its first chunk and the key
            // used for all its chunks.
            for ((data, firstLength, key) in listOf(Triple("", 16, 122), Triple("", 16, 11))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, toChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    // The char at the current position holds the next chunk's length and is then
                    // skipped.
                    length = data[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get an extra xor before the key mask is applied.
                chars[0] = (chars[0].code xor 0x3e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 85
                    1 -> 26
                    2 -> 2
                    3 -> 45
                    4 -> 69
                    5 -> 44
                    else -> 62
                }
                // The key is xored with a mask that cycles through seven values by index.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
