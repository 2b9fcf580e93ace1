/*
 * Clears an UpdateScheduler's task and then runs its update check with the given payload and
 * context, both while holding a lock taken from that scheduler. The object is a function value of
 * ResultPayload and ExecutionContext, so it can be passed wherever such a callback is expected.
 * Its companion builds a two-entry string table once, at class load.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock

internal class CancelTimerAction(private val updateScheduler: UpdateScheduler) : (ResultPayload, ExecutionContext) -> Unit {
    override fun invoke(payload: ResultPayload, context: ExecutionContext) {
        // The lock belongs to the scheduler, so this action is serialized with any other code that
        // takes the same lock; the cast fails before any state is touched if the value is not a
        // Lock.
        val lock = (UpdateScheduler.getLock(updateScheduler) as Lock)
        lock.lock()
        try {
            // Both steps run under the lock in this order, so no other holder of the lock sees the
            // task cleared without the check having started.
            UpdateScheduler.setTask(updateScheduler, null)
            UpdateScheduler.runCheckForUpdates(updateScheduler, payload, context)
        } finally {
            // Releasing in finally frees the lock even if setTask or runCheckForUpdates throws.
            lock.unlock()
        }
    }

    companion object {
        private val strings: Array<String>

        // Splits the packed data into length-prefixed chunks and decodes each one
        init {
            val decoded = Array(2) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            var chunkLength = 5
            // Starting at -1 lets the increment at the top of the loop skip each length char; e.g.
            // first chunk is chars 0..4, offset then lands on 5, whose char value gives the next
            // length, and the next chunk starts at 6.
            var offset = -1
            while (true) {
                offset += 1
                val value = decodeString(39, toXorChars(packed.substring(offset, offset + chunkLength)))
                decoded[count++] = value
                offset += chunkLength
                if (offset >= packedLength) break
                chunkLength = packed[offset].toInt()
            }
            strings = decoded
        }

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 51
                    1 -> 37
                    2 -> 88
                    3 -> 47
                    4 -> 12
                    5 -> 6
                    else -> 69
                })
                // Each char is XORed with key XOR mask[index % 7]; e.g. index 8 uses entry 1, so
                // 39 xor 37 = 2.
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Combined with the index-0 mask later, a lone char is XORed with 0x45, 39 and 51
                // in turn.
                chars[0] = (chars[0].toInt() xor 0x45).toChar()
            }
            return chars
        }
    }
}
