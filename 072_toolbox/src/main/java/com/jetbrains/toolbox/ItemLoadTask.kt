/*
 * Uninstalls each app context whose data name passes UpdateController.MARK.isAllowed, with
 * progress shown through the controller's scheduler. Each invoke reads the contexts afresh and
 * logs how many matched. Only when something matched does it open one NORMAL parent task. Every
 * item then gets its own HIDDEN task for uninstallWithCallback, and the parent advances by one.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

internal class ItemLoadTask(
    private val scheduler: UpdateScheduler3
) : () -> Unit {
    override fun invoke() {
        loadItems()
    }

    private fun loadItems() {
        val contexts = UpdateController.getClient(scheduler.controller).getAppContexts()

        val items = contexts.filter { UpdateController.MARK.isAllowed(it.data.name) }

        W9.i.b(strings[1] + items.size)

        if (items.isNotEmpty()) {
            val task = UpdateController.getScheduler(scheduler.controller)
                .createTask(strings[0], Priority.NORMAL)
            // The total equals the item count, so the one-per-item addProgress below ends exactly
            // at it; three items give 3 of 3.
            task.setProgress(items.size)

            items.forEach {
                val resolve = UpdateController.getScheduler(scheduler.controller)
                    .createTask(it.data.displayName, Priority.HIDDEN)

                // Any Throwable is logged and swallowed so one failed uninstall does not stop the
                // rest; the cleanup below still runs for that item.
                try {
                    UpdateController.getClient(scheduler.controller).uninstallWithCallback(it, resolve)
                } catch (ex: Throwable) {
                    W9.i.b(ex, strings[2] + it.describe())
                }

                // Unregistered after each item, whether the uninstall returned or threw.
                resolve.unregister()
                task.addProgress(1L)
            }
            task.unregister()
        }
    }

    private companion object {
        // Per-position keys of the string encoding; must be set before the strings are decoded
        private val KEYS = intArrayOf(124, 63, 56, 100, 2, 65, 24)

        private val strings: Array<String> = Array(3) { "" }.also {
            unpack(it, 0, "", '\u001e', 34, KEYS, 0x18)
        }

        // Decodes the length-prefixed entries of a packed string into result from start on
        // and returns the next free index
        private fun unpack(
            result: Array<String>, start: Int, packed: String, firstLength: Char,
            key: Int, keys: IntArray, mask: Int
        ): Int {
            var count = start
            var length = firstLength.code
            var index = -1
            while (true) {
                // Index starts at -1 so the first step lands on 0, and after that each step skips
                // the length char. With firstLength 3 and a seven-char packed string, entries come
                // from 0..3 and 4..7, and start + 2 is returned.
                index++
                result[count++] = decode(key, keys, prepare(packed.substring(index, index + length), mask))
                index += length
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
            }
        }

        private fun prepare(value: String, mask: Int): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get the extra xor with mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, keys: IntArray, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
