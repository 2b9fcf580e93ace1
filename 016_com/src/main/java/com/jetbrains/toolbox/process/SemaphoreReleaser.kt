/*
 * Returns a permit to the semaphore and then runs the action, for use as a () -> Unit callback. A
 * Throwable from either step is caught. An InterruptedException ends the call without a report.
 * Any other exception goes to W8.i.d with a message built from the task name, the task detail, the
 * table texts and the exception message. The companion fills its three-entry text table once, when
 * the class loads, by reading length-prefixed chunks and xoring each char with the key and a
 * position-dependent mask.
 */
package com.jetbrains.toolbox.process

import org.tinylog.a.W8
import java.util.concurrent.Semaphore

internal class SemaphoreReleaser(
    private val semaphore: Semaphore,
    private val action: () -> Unit,
    private val taskName: String,
    private val taskDetail: String
) : () -> Unit {
    override fun invoke() = release()

    internal fun release() {
       try {
           // The permit is given back before the action runs, so it is returned even when the
           // action throws, and another waiter may acquire it while the action is still running.
           semaphore.release()
           action()
       } catch (ex: Throwable) {
           if (ex is InterruptedException) {
               // Returns without passing the exception on or reporting it.
               return
           }
           W8.i.d(ex, "${MESSAGES[2]}$taskName${MESSAGES[0]}$taskDetail${MESSAGES[1]}${ex.message}")
       }
    }

    companion object {
        // Log message texts are stored encoded and decoded once when the class is loaded.
        private val MESSAGES: Array<String?> = arrayOfNulls<String>(3).also { table ->
            decodeChunks("", 2, 78, table)
        }

        // Fills the table from length-prefixed chunks of the source.
        private fun decodeChunks(source: String, firstLength: Int, key: Int, table: Array<String?>) {
            // Unlike the LineLogger version, this always starts at slot 0 and returns nothing,
            // since a single pass is used for the whole table.
            var index = 0
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(key, unmask(source.substring(offset, offset + length)))
                offset += length
                if (offset >= source.length) return
                length = source[offset].code
                offset++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a single-char chunk is xored with 0x76 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Position 9 gives 9 % 7 = 2 and mask 53, so with key 78 that char is xored with
                // 78 xor 53 = 123.
                val mask = when (index % 7) {
                    0 -> 31
                    1 -> 17
                    2 -> 53
                    3 -> 114
                    4 -> 76
                    5 -> 60
                    else -> 118
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
