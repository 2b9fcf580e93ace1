/*
 * A TimerTask that reads the cached product ints, passes messages[1] to W7.i.b, and then branches
 * on whether FileContentUtils reports unrestricted access. With unrestricted access it posts
 * SCHEDULED_UPDATE on the scheduler's event bus. Without it, it passes messages[0] to W7.i.b and
 * posts nothing. The strings come from a companion table that is unpacked once from
 * length-prefixed chunks using key 68.
 */
package com.jetbrains.toolbox

import java.util.TimerTask
import org.tinylog.a.W7

class ScheduledUpdateTask(private val scheduler: UpdateScheduler) : TimerTask() {

    override fun run() {
        val backend = ProductDescriptor.getCachedInts()
        W7.i.b(messages[1])
        if (FileContentUtils.instance.isUnrestrictedAccess()) {
            UpdateScheduler.getEventBus(scheduler).post(UpdateTrigger.SCHEDULED_UPDATE)
            // In this branch messages[0] is passed only when no cached ints were found, and only
            // after the event has already been posted.
            if (backend == null) W7.i.b(messages[0])
        } else {
            W7.i.b(messages[0])
        }
        // Both branches reach this call, so every run ends by calling setAutoUpdate(true).
        scheduler.setAutoUpdate(true)
    }

    companion object {
        // A packed sequence of length-prefixed masked chunks.
        private val messages: Array<String> = run {
            // Two entries, read in run by index 0 and 1.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 57
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(68, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Undoes the mask on a single-character constant before decoding.
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        // Reverses the XOR mask applied to the string constants of this class.
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, index 3 gives mask 116, so with key 68 that char is XORed with 68
                // xor 116 = 48.
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 57
                    2 -> 53
                    3 -> 116
                    4 -> 10
                    5 -> 47
                    else -> 51
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
