/*
 * Wraps a task so that running it first releases a semaphore, then executes the task and catches
 * everything it throws. Because the release comes before the task, a thread waiting on the
 * semaphore can continue as soon as the task has started, not when it ends. Failures other than
 * InterruptedException are logged with the task name, description and message. No exception
 * escapes invoke.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger
import java.util.concurrent.Semaphore

internal class SemaphoreReleasingTask(
    private val semaphore: Semaphore,
    private val task: () -> Unit,
    private val taskName: String,
    private val description: String
) : () -> Unit {

    override fun invoke() {
        run()
    }

    private fun run() {
        try {
            semaphore.release()
            task()
        } catch (t: Throwable) {
            // An interrupt is treated as a normal way to stop, so it is swallowed without logging.
            // Nothing here sets the thread's interrupt flag again.
            if (t !is InterruptedException) {
                Logger.error(
                    t, strings[0] + taskName + strings[2] + description + strings[1] + t.message
                )
            }
        }
    }

    companion object {
        private var strings: Array<String> = emptyArray()

        // Decodes the message fragments stored in one encoded part
        init {
            val decoded = Array(3) { "" }
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = '&'.code
            var position = -1
            while (true) {
                position++
                decoded[count++] = decode(32, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) break
                chunkLength = data[position].code
            }
            strings = decoded
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key 32 combined with one of seven masks chosen by
            // index modulo 7, and the resulting string is interned.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 121
                    2 -> 62
                    3 -> 102
                    4 -> 74
                    5 -> 107
                    else -> 88
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
