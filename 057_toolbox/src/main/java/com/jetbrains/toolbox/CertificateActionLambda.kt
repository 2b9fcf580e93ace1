/*
 * Hands a stored FeedState and a progress reporter to an executor reached through the service
 * host. At class load, its companion fills a two-slot string table by unmasking chunks of one
 * source string.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class CertificateActionLambda(
    val host: ServiceHost,
    val capturedRef: Ref.ObjectRef<*>,
    val request: ProgressReporter,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        val executor = host.owner.owner
        // The reference is read when this runs, so it sees the latest value assigned to it; a
        // value that is not a FeedState fails the cast with ClassCastException.
        val state = capturedRef.element as FeedState
        executor.execute(state, request)
    }

    companion object {
        private val messages: Array<String?>

        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length

            // first chunk has a fixed length, each later one is prefixed by its length
            var nextBreak = 10
            var from = -1

            while (true) {
                val to = 34
                from++
                decoded[index] = decrypt(to, prepareChars(source.substring(from, from + nextBreak)))

                index++
                from += nextBreak

                if (from >= length) break

                // Each chunk after the first is preceded by one character whose code is its
                // length: with nextBreak 10, chunk one spans 0 until 10, and index 10 holds the
                // next length.
                nextBreak = source[from].code
            }
            messages = decoded
        }

        private fun prepareChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, barr: CharArray): String {
            val length = barr.size
            val firstKey = key
            var pos = 0

            while (pos < length) {
                val codeKey: Int
                val current = barr[pos]
                when (pos % 7) {
                    0 -> codeKey = 20
                    1 -> codeKey = 6
                    2 -> codeKey = 13
                    3 -> codeKey = 69
                    4 -> codeKey = 123
                    5 -> codeKey = 83
                    else -> codeKey = 19
                }

                // Each char is XORed with key XOR the table entry for pos % 7, so position 9
                // reuses the entry of position 2.
                barr[pos] = (current.code xor (firstKey xor codeKey)).toChar()
                pos++
            }
            return String(barr).intern()
        }
    }
}
