/*
 * Wraps a suspend block so that a failure inside it does not propagate. Invoking the wrapper with
 * a Cn value runs the block. Any Throwable is caught and passed to Logger.c together with entry 1
 * of a three-entry string table. The table is built once per class, reading an encoded string in
 * chunks with key 1.
 */
package com.jetbrains.toolbox

import c.a.Cn
import org.tinylog.kotlin.Logger

/**
 * Runs [block] and logs any exception it throws instead of passing it on.
 */
internal class SafeLaunchBlock(
    private val block: suspend () -> Unit,
) {
    public suspend operator fun invoke(scope: Cn) {
        try {
              // Because the catch covers Throwable, any exception thrown by the block stops here,
              // including a coroutine cancellation exception, and is not rethrown.
              block()
          } catch (e: Throwable) {
              Logger.c(e, strings[1])
          }
  }

    companion object {
        // Decoded string constants of this class
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            // The first chunk is 10 characters long. Each later length is read from the character
            // that follows the previous chunk.
            var chunkLength = 10
            var position = -1
            while (true) {
                position++
                decoded[count++] = decode(1, unmask(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= encoded.length) break
                chunkLength = encoded[position].code
            }
            decoded as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk is XORed with 0xc before decoding.
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: index 6 falls to the else branch, mask 12, so with key 1 the character
                // is XORed with 1 xor 12 = 13.
                val mask = when (index % 7) {
                    0 -> 113
                    1 -> 62
                    2 -> 26
                    3 -> 91
                    4 -> 48
                    5 -> 4
                    else -> 12
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
