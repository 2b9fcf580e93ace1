/*
 * Wraps a text callback so that each chunk it receives is first logged line by line, tagged with
 * the prefix and name, and is then passed to the wrapped action. Any Throwable from the action is
 * caught and logged together with the exception, so a failing action never propagates out of
 * invoke. The fixed message fragments sit in a companion array that is filled once, when the class
 * initializes.
 */
package com.jetbrains.toolbox.process

import org.tinylog.kotlin.Logger

internal class LineLogger(
    private val prefix: String,
    private val name: String,
    private val action: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(s: String) {
        handleOutput(s)
    }

    private fun handleOutput(output: String) {
        // lineSequence splits on \n, \r\n and \r. A chunk holding two lines gives two log calls,
        // and an empty chunk still gives one call with an empty line.
        output.lineSequence().forEach {
            Logger.a(prefix + strings[1] + name + strings[3] + it)
        }
        val errorLogPrefix = strings[4] + prefix + strings[0]
        try {
            // The action gets the whole chunk unsplit, only after logging, and runs on the
            // caller's thread.
            action(output)
        } catch(e : Throwable) {
            Logger.error(e, errorLogPrefix + e.message)
        }
    }

    companion object {
        private var strings: Array<String> = emptyArray()

        // Decodes the message fragments, stored in two encoded parts with different keys
        init {
            val decoded = Array(5) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0019'.code
            var position = -1
            var key = 52
            var lastPart = false
            while (true) {
                position++
                decoded[count++] = decode(key, unmask(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunkLength = '\u0003'.code
                position = -1
                key = 102
                lastPart = true
            }
            strings = decoded
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with the key combined with one of seven masks picked by
            // index modulo 7. Index 8 therefore reuses the mask of index 1. The result is
            // interned.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 98
                    2 -> 104
                    3 -> 41
                    4 -> 8
                    5 -> 1
                    else -> 90
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
