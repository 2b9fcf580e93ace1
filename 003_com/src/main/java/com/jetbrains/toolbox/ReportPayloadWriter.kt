/*
 * Passes a descriptor's key, title, enabled flag, version, last-modified time, links and, when
 * present, description to the given output. Each value is paired with a name from a messages table
 * that the companion object builds once. Single values go through output's a method, and the link
 * collection goes through its c method.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ReportPayloadWriter(
    private val descriptor: Descriptor,
) : (fR) -> Unit {
    override operator fun invoke(p1: fR) {
        writeReport(p1)
    }

    fun writeReport(output: fR) {
        output.a(messages[5], descriptor.key)
        output.a(messages[7], descriptor.title)
        output.a(messages[4], descriptor.isEnabled)
        output.a(messages[1], descriptor.version)
        // lastModified is passed as epoch milliseconds, so an instant one second after the epoch
        // becomes 1000.
        output.a(messages[0], descriptor.lastModified.toEpochMilli())
        // Each link is converted with toFuture, and the results are gathered by toJsonArray before
        // being passed.
        output.c(messages[2], descriptor.linksOf().map { it.toFuture() }.toJsonArray())
        // An empty description is left out entirely rather than passed through lookupKey.
        if (descriptor.description.isNotEmpty()) {
            output.a(messages[3], descriptor.description.lookupKey())
        }
    }

    companion object {
        // Decoded in two parts, each with its own key.
        private val messages: Array<String> = run {
            // Both parts fill this one eight-slot array in order, with count carrying on from the
            // first part into the second.
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 13
            var index = -1
            var key = 72
            var secondPart = false
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                // Within a part, the char after each segment holds the next segment's length as
                // its code. The index++ at the top of the loop skips that char.
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                // When the first part's data runs out, the data, length, chunk length, index and
                // key are reset for the second part. Running out a second time ends the loop.
                if (secondPart) break
                secondPart = true
                data = ""
                length = data.length
                chunkLength = 9
                index = -1
                key = 31
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char segment gets this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions. For example, position 8 uses the same
                // mask as position 1. Each char is XORed with the current part's key xor mask.
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 22
                    2 -> 109
                    3 -> 92
                    4 -> 41
                    5 -> 78
                    else -> 97
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
