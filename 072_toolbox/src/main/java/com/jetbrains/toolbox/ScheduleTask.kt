/*
 * Logs an item's sign, then submits its update to the controller's execution context through
 * execute. The queued block logs again and calls UpdateController.runUpdateFor with the lock
 * releaser, the item and the force flag. The update therefore runs whenever that context executes
 * the block.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

internal class ScheduleTask(
    private val controller: UpdateController,
    private val item: Artifact,
    private val callback: LockReleaser,
    private val force: Boolean
) : () -> Unit {
    override fun invoke() {
        schedule()
    }

    private fun schedule() {
        W9.i.b(logPrefix + item.sign())
        UpdateController.getContext(controller).execute {
            W9.i.b(logMessage)
            UpdateController.runUpdateFor(controller, callback, item, force)
        }
    }

    private companion object {
        // Per-position keys of the string encoding; must be set before the strings are decoded
        private val PREFIX_KEYS = intArrayOf(38, 29, 6, 92, 9, 51, 70)
        private val MESSAGE_KEYS = intArrayOf(110, 45, 89, 71, 67, 84, 111)

        /**
         * Both texts are decoded once at class load; the key arrays above are set first because
         * companion properties initialise in declaration order.
         */
        private val logPrefix = decode(105, PREFIX_KEYS, prepare("", 0x46))

        private val logMessage = decode(103, MESSAGE_KEYS, prepare("", 0x6f))

        private fun prepare(value: String, mask: Int): CharArray {
            val chars = value.toCharArray()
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
