/*
 * Reports a failure: when invoked, it logs the given throwable with a message taken from a string
 * table, then emits Unit on the service's failure events. The table is built once in the companion
 * object by cutting a packed blob into pieces and XOR-transforming each character, and entry 1 is
 * the one used here.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApiClient
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

// Logs the error and signals the failure to the service.
internal class ErrorReportCoroutine(private val error: Throwable, private val service: ApiClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.b(error, strings[1])
        service.failureEvents().emit(Unit)
    }
    private companion object {
        val strings: Array<String> = run {
            val retval = Array<String>(3) { "" }
            // blob, length of its first piece, key
            val pieces = arrayOf(
                Triple("", 10, 127),
            )
            var index = 0
            // Each piece after the first takes its length from the character that follows the
            // previous piece; with a first length of 10, the piece spans 0 to 9, index 10 holds
            // the next length, and the next piece starts at 11.
            for ((piece, firstLength, key) in pieces) {
                var pieceLength = firstLength
                var i = -1
                while (true) {
                    i++
                    retval[index++] = run {
                        var retval = piece.substring(i, i + pieceLength).toCharArray()
                        if (retval.size < 2) {
                            retval[0] = retval[0].code.xor(42).toChar()
                        }
                        var i = 0
                        val n = retval.size
                        while (i < n) {
                            // Each character is XORed with the key combined with a mask that
                            // repeats every seven positions, so position 7 reuses the mask of
                            // position 0.
                            retval[i] = retval[i].code.xor(key.xor(when (i % 7) {
                                0 -> 69
                                1 -> 34
                                2 -> 95
                                3 -> 51
                                4 -> 57
                                5 -> 54
                                else -> 42 // 0x2A
                            })).toChar()
                            ++i
                        }
                        String(retval).intern()
                    }
                    i += pieceLength
                    if (i >= piece.length) {
                        break
                    }
                    pieceLength = piece[i].code
                }
            }
            retval
        }
    }
}
