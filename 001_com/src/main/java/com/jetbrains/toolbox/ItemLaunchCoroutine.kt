/*
 * Starts installs for the active sources. If there are no active sources, or no progress lifetime
 * can be started, it warns and returns. Otherwise it goes through the sources and, for each one
 * that has a build selection and gets a dialog handle, launches an ItemInstallCoroutine on the
 * manager's scope. Messages come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class ItemLaunchCoroutine(private val manager: UpdateManager) {

    companion object {
        /**
         * The table has 11 slots, filled from two segments. Each segment gives its first entry's
         * length and its own seed, and every later entry's length is read from the char just
         * before it.
         */
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(11)
            var count = 0
            // Two encoded segments of length-prefixed entries, each with its own seed
            for ((data, firstLength, seed) in listOf(Triple("", '$', 51), Triple("", '/', 47))) {
                var length = firstLength.code
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(seed, scramble(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun scramble(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char entries get this extra XOR with 0x63 before decoding.
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 25
                    2 -> 74
                    3 -> 102
                    4 -> 118
                    5 -> 12
                    else -> 99
                }
                // Each char is XORed with the seed combined with a mask that repeats every 7
                // positions.
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend operator fun ProgressController.invoke() {
        val sources = manager.statusProvider.countActive() ?: run {
            (manager.eventSource.warn(i18n.tr(strings[4])))
            return
        }
        hide()

        val lifetime = manager.itemFlowProvider.startProgress(this) ?: run {
            Logger.c(strings[7])
            (manager.eventSource.warn(i18n.tr(strings[1])))
            return
        }

        for (feed in sources.entries) {
            // Once the lifetime reports isShowing, the whole loop ends, not just this source.
            if (lifetime.isShowing) return
            // Sources without a build selection are skipped without a message.
            val local = feed.buildSelection(manager.settingsProvider) ?: continue

            val handle = manager.itemFlowProvider.showDialog(feed.currentItem, i18n.tr(strings[8]), ProgressMode.INDETERMINATE)

            // If no dialog handle is returned, the source is logged and skipped.
            if (handle == null) {
                Logger.info(strings[6] + feed.currentItem + strings[3])
                continue
            }

            // ProgressAwaitCoroutine switches this handle to indeterminate whenever primaryFlow
            // invokes it.
            lifetime.primaryFlow.subscribe(ProgressAwaitCoroutine(handle))

            // The install runs concurrently, so the loop moves on without waiting for it.
            manager.launch {
                ItemInstallCoroutine(
                    manager,
                    feed,
                    local,
                    handle
                ).invoke()
            }
        }
    }
}
