/*
 * Takes a block of process output text, splits it into lines and hands each line, prefixed with
 * the process name and stream label, to ZVk.Zd.Za. It then passes the whole block, not line by
 * line, to the line handler. The class is itself a (String) -> Unit, so it can be passed as a
 * callback, and invoke only delegates to forwardLines. Any Throwable from the handler is caught
 * and handed to ZVk.Zd.Zc with its message, so it does not reach the caller.
 */
package com.jetbrains.toolbox.process

import org.tinylog.Za.ZVk

internal class ProcessLineForwarder(
    private val processName: String,
    private val streamLabel: String,
    private val lineHandler: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(s: String) {
        forwardLines(s)
    }
    fun forwardLines(s: String) {
        // Every line is logged when the flag is set, otherwise only the first one
        val enVar = ProcessRunner.isQuiet()
        // lineSequence splits on \n, \r\n and \r, so an empty block still yields one empty line.
        for (line in s.lineSequence()) {
            ZVk.Zd.Za(processName + strings[3] + streamLabel + strings[4] + line)
            if (!enVar) {
                break
            }
        }
        // Built before the try so the catch block only appends the exception message.
        val msg = strings[1] + processName + strings[2]
        try {
            // The handler always receives the full block, whatever the flag decided about the
            // per-line calls.
            lineHandler(s)
        } catch (e: Throwable) {
            ZVk.Zd.Zc(e, msg + e.message)
        }
    }
    companion object {
        // String table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            // Five entries, filled in two parts; each part has its own key and first chunk length.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 5
            var key = 47
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    // After each chunk, the next chunk's length is the char code at the following
                    // position.
                    chunk = source[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part of the table uses its own key
                secondPart = true
                source = ""
                length = source.length
                chunk = 3
                key = 64
                pos = -1
            }
            result
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = c[0].code.xor(0x24).toChar()
            }
            return c
        }
        private fun decodeString(i: Int, c: CharArray): String {
            for (it in c.indices) {
                val p = when (it % 7) {
                    0 -> 115
                    1 -> 51
                    2 -> 73
                    3 -> 65
                    4 -> 109
                    5 -> 125
                    else -> 36
                }
                c[it] = c[it].code.xor(i xor p).toChar()
            }
            return String(c).intern()
        }
    }
}
