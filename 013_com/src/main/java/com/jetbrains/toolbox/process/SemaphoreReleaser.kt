/*
 * Releases one permit on the semaphore and then runs the callback, packaged as a () -> Unit task.
 * Because the release comes first, a thread blocked on the semaphore can proceed even if the
 * callback fails. Any Throwable other than InterruptedException is handed to ZVk.Zd.Zc with the
 * process name, stream label and exception message. An InterruptedException is dropped without
 * that call.
 */
package com.jetbrains.toolbox.process

import org.tinylog.Za.ZVk
import java.util.concurrent.Semaphore

/**
 * Releases the semaphore and then runs the given action, logging any failure except interruption.
 */
internal class SemaphoreReleaser(
    private val semaphore: Semaphore,
    private val onRelease: () -> Unit,
    private val processName: String,
    private val streamLabel: String
) : () -> Unit {

    override fun invoke() {
        releaseAndReport()
    }

    fun releaseAndReport() {
        try {
            semaphore.release()
            // Runs only after release() returns, so the permit count is already raised while the
            // callback runs.
            onRelease()
        } catch (e: Throwable) {
            if (e !is InterruptedException) {
                // Table entries are joined in the order 2, 1, 0 around the name and label.
                ZVk.Zd.Zc(e, strings[2] + processName + strings[1] + streamLabel + strings[0] + e.message)
            }
        }
    }

    companion object {
        // String table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            // The table has three entries and one key, 97; each chunk length after the first is
            // read from the source.
            val result = arrayOfNulls<String>(3)
            var count = 0
            val source = ""
            val length = source.length
            var chunk = 2
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(97, toXorChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = source[pos].code
            }
            result
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            // A single-character chunk gets an extra XOR with 0x62 before the common pass.
            if (c.size < 2) {
                c[0] = c[0].code.xor(0x62).toChar()
            }
            return c
        }
        private fun decodeString(i: Int, c: CharArray): String {
            for (it in c.indices) {
                // The mask pattern repeats every 7 characters and is combined with the key by XOR.
                val p = when (it % 7) {
                    0 -> 71
                    1 -> 92
                    2 -> 114
                    3 -> 83
                    4 -> 27
                    5 -> 33
                    else -> 98
                }
                c[it] = c[it].code.xor(i xor p).toChar()
            }
            return String(c).intern()
        }
    }
}
