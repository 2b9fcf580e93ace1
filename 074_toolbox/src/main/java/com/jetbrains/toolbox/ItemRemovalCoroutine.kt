/*
 * Finds the downloader's active entries that the update manager marks for removal, then removes
 * them one by one under a visible progress dialog. A non-zero build flag cuts both the collecting
 * loop and the removal loop to the first match. Each removal gets its own hidden progress task,
 * and that task is finished even if the removal throws. The outer dialog advances once per item.
 * Log and dialog text come from a companion string table that is built once, when the class loads.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

internal class ItemRemovalCoroutine(
    private val updateManager: UpdateManager2
) {
    suspend fun invokeSuspend() {
        val flag = BuildFlags.getFlag()
        // Only entries that pass shouldRemove are kept. With a non-zero flag the loop stops after
        // the first kept entry, so the list then holds at most one item.
        val items = buildList {
            for (entry in updateManager.downloader.getActiveItems()) {
                if (!UpdateManager2.Companion.shouldRemove(entry.applicationItem.id)) continue
                add(entry)
                if (flag != 0) break
            }
        }

        Logger.info("${strings[7]}${items.size}")

        // If nothing matched, no dialog is opened at all.
        if (items.isNotEmpty()) {
            val dialog = updateManager.progressDialogs.startTask(
                TextPair(
                    i18n.tr(strings[0]),
                    i18n.tr(strings[6])
                ), ProgressState.NORMAL
            )

            // The total is the list size, so the advance(1) per item brings the dialog exactly to
            // its total once the loop completes.
            dialog.setTotal(items.size)

            for (item in items) {
                val task = updateManager.progressDialogs.startTask(
                    item.applicationItem.title, ProgressState.HIDDEN
                )
                // A failure is logged with the item's display name and does not stop the loop, so
                // later items are still removed.
                try {
                    updateManager.downloader.removeItem(item, task)
                } catch (t: Throwable) {
                    Logger.b(t, "${strings[2]}${item.displayName}")
                }
                task.finish()

                dialog.advance(1)
                if (flag != 0) break
            }

            // This runs after the loop ends, including when the flag breaks out early.
            dialog.finish()
        }
    }

    companion object {
        @JvmStatic val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table, read from two packed sources.
        private fun decodeStrings(): Array<String> {
            // The eight slots are filled from two segments in turn. In each segment, an entry is
            // the given number of chars, and the char after it holds the next entry's length. The
            // first segment uses key 37 and first length 30. The second uses key 119 and first
            // length 9.
            val result = arrayOfNulls<String>(8)
            var index = 0
            var source = ""
            var length = source.length
            var count = '\u001e'.code
            var key = 37
            var secondPart = false
            var pos = -1
            while (true) {
                pos++
                result[index++] = unmask(key, mask(source.substring(pos, pos + count)))
                pos += count
                if (pos < length) {
                    count = source[pos].code
                    continue
                }
                if (secondPart) break
                source = ""
                length = source.length
                count = '\t'.code
                key = 119
                pos = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a one-char string gets the extra xor. Longer text passes through unchanged.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            // Each char is xored with key xor a salt that repeats every seven positions. For
            // example, index 8 gives 8 % 7 = 1, so with key 37 it is xored with 37 xor 44.
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 93
                    1 -> 44
                    2 -> 6
                    3 -> 56
                    4 -> 72
                    5 -> 122
                    else -> 26
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
