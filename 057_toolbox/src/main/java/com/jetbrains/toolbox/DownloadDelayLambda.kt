/*
 * Waits, through a progress reporter, for the delay held in a shared long reference, while also
 * holding the file and other download collaborators. At class load, its companion decodes a
 * two-string table using a seven-step XOR cycle.
 */
package com.jetbrains.toolbox

import d.I_
import d.J3
import e.N0
import e.NX
import e.NZ
import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.jvm.internal.Ref

internal class DownloadDelayLambda(
    val timing: Ref.LongRef,
    val sink: NZ,
    val source: N0,
    val buffer: NX,
    val downloader: HttpDownloader,
    val request: J3,
    val file: File,
    val listener: ProgressReporter,
    val owner: I_,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        // timing.element is read at call time, so whatever value was last stored into the shared
        // LongRef before this runs is the one passed to delay.
        listener.delay(timing.element)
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
                val to = 52
                from++
                decoded[index] = decrypt(to, prepareChars(source.substring(from, from + nextBreak)))

                index++
                from += nextBreak

                // The check comes after advancing past a chunk, so an exact fit ends the loop;
                // otherwise the character at from is read as the next chunk length.
                if (from >= length) break

                nextBreak = source[from].code
            }
            messages = decoded
        }

        private fun prepareChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // The mask is written as an expression; 2 * 3 * 7 + 26 evaluates to 68.
                chars[0] = (chars[0].code xor (2 * 3 * 7 + 26)).toChar()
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
                    0 -> codeKey = 14
                    1 -> codeKey = 10
                    2 -> codeKey = 32
                    3 -> codeKey = 91
                    4 -> codeKey = 7
                    5 -> codeKey = 120
                    else -> codeKey = 68
                }

                barr[pos] = (current.code xor (firstKey xor codeKey)).toChar()
                pos++
            }
            // Interning lets equal results share one String instance.
            return String(barr).intern()
        }
    }
}
