/*
 * Runs one queued action inside a suspending step and keeps any failure from escaping. Whatever
 * the action throws is logged with a message from the companion's string table, and the step then
 * completes normally.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * Runs one queued action and logs any failure instead of letting it escape.
 */
private class WorkerTaskContinuation(private val task: () -> Unit) {

    suspend operator fun invoke() {
        // Throwable is caught, so Errors as well as exceptions end here and callers never see a
        // failure from the action.
        try {
            task()
        } catch (e: Throwable) {
            W7.c(e, strings[2])
        }
    }

    companion object {
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(3)
            readChunks("", 47, 126, table, 0)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Splits a packed table into chunks, each preceded by its length, and decodes them in order.
        private fun readChunks(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                into[index++] = decode(seed, flipSingle(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) return index
                chunkLength = packed[offset].code
            }
        }

        private fun flipSingle(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only chunks shorter than two characters get this extra XOR; longer chunks pass to
            // decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 78
                    1 -> 115
                    2 -> 111
                    3 -> 71
                    4 -> 58
                    5 -> 102
                    else -> 86
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            // intern returns the JVM's pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
