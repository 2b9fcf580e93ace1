/*
 * Installs a list of app items one at a time through UpdateInstaller2, sharing one download task
 * and reporting each installed item to the callback. The state read from AppItem.getState() steers
 * the loop. With a state, every item is tried and any item whose install path is a copy target is
 * skipped. Without a state, only the first item is processed. Failures are logged and collected so
 * that later items still run, and the collected throwables are raised together once the loop ends.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class ItemProcessor(
    private val items: List<AppItem>,
    private val copyTargets: List<File>,
    private val callback: (AppItem) -> Unit,
    private val downloadTask: DownloadTask,
) {
    fun processAll() {
        // Read once before the loop, so every item sees the same state.
        val state = AppItem.getState()
        val exceptions = mutableListOf<Throwable>()
        for (item in items) {
            // File equality compares abstract path names without resolving them, so an install
            // path matches a target only when both are written the same way.
            if (File(item.installPath) in copyTargets) {
                W7.i.b(StringBuilder().append(strings[2]).append(item.source.displayName()).append(strings[3]).toString())
                // Items whose install path is among the copy targets are skipped.
                if (state != null) {
                    continue
                }
            }
            W7.i.b("${strings[1]}$item")

            try {
                // The callback is wrapped so that it receives the item being installed.
                UpdateInstaller2(item, { callback(item) }, downloadTask).install()
            } catch (t: Throwable) {
                W7.i.c("${strings[5]}${item.installPath}${t.message}")
                exceptions += t
            }
            // Without a state the loop ends after the first item, whether it succeeded or failed,
            // and a copy-target item is then installed rather than skipped.
            if (state == null) {
                break
            }
        }
        // Nothing is thrown when every attempted item installed.
        if (exceptions.isEmpty()) {
            return
        }
        throwCombined(exceptions)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the two encrypted string tables into one array.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\b'.code
            var position = -1
            var seed = 65
            var lastPart = false
            while (true) {
                position++
                result[count++] = decode(seed, unmask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = '\u0005'.code
                position = -1
                seed = 79
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 97
                    1 -> 97
                    2 -> 106
                    3 -> 82
                    4 -> 116
                    5 -> 34
                    else -> 80
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
