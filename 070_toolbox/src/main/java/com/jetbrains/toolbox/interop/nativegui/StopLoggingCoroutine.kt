/*
 * Ends logging: when invoked with Unit, it writes an info message from entry 2 of a string table
 * and only then calls stopLogging on the reporter. The table is filled once in the companion
 * object by the same piece-splitting and XOR scheme, here with key 14 and a first piece length of
 * 47.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.StatisticsReporter
import org.tinylog.kotlin.Logger

// Logs a message, then tells the reporter to stop logging.
internal class StopLoggingCoroutine(private val owner: StatisticsReporter) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        Logger.info(strings[2])
        owner.stopLogging()
    }
    private companion object {
        val strings: Array<String> = run {
            val retval = Array<String>(3) { "" }
            // blob, length of its first piece, key
            val pieces = arrayOf(
                Triple("", 47, 14),
            )
            var index = 0
            for ((piece, firstLength, key) in pieces) {
                var pieceLength = firstLength
                var i = -1
                while (true) {
                    i++
                    retval[index++] = run {
                        var retval = piece.substring(i, i + pieceLength).toCharArray()
                        // A one-character piece is XORed with 80 first, before the per-position
                        // mask below is applied.
                        if (retval.size < 2) {
                            retval[0] = retval[0].code.xor(80).toChar()
                        }
                        var i = 0
                        val n = retval.size
                        while (i < n) {
                            retval[i] = retval[i].code.xor(key.xor(when (i % 7) {
                                0 -> 13
                                1 -> 13
                                2 -> 21
                                3 -> 64
                                4 -> 98
                                5 -> 71
                                else -> 80
                            })).toChar()
                            ++i
                        }
                        String(retval).intern()
                    }
                    i += pieceLength
                    if (i >= piece.length) {
                        break
                    }
                    // The character right after a piece gives the next piece's length as its char
                    // code, and the i++ at the top of the loop then steps past it.
                    pieceLength = piece[i].code
                }
            }
            retval
        }
    }
}
