/*
 * Waits on a ProgressController inside a coroutine, passing it the current value of a shared long.
 * invoke builds a fresh instance through create, which records the CoroutineScope, and then runs
 * invokeSuspend. Step 0 calls advance on delayer with timeout.element and this continuation. If
 * advance suspends, a resume with label 1 returns Unit; otherwise step 0 falls through to Unit
 * directly. invokeSuspend does not read the request, response, sink, source, file, downloader or
 * owner values. create only copies them, together with timeout and delayer, into each new
 * instance.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import d.I_
import d.J3
import e.N0
import e.NX
import e.NZ
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

internal class DownloadStreamLambda(
    timeout: Ref.LongRef,
    completion: Continuation<Any?>?,
    request: NZ,
    response: N0,
    sink: NX,
    private val owner: HttpDownloader,
    private val source: J3,
    private val file: File,
    private val delayer: ProgressController,
    private val downloader: I_
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Holds a shared Ref.LongRef, so the value read at step 0 is whatever its holders last stored,
     * not the value it had at construction.
     */
    private val timeout = timeout
    private val request = request
    private val response = response
    private val sink = sink

    private var scope: CoroutineScope? = null
    private var savedState: Any? = null
    private var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val o1 = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                val f = scope
                val o2 = delayer
                // The value is read when the step runs; for example, if a holder sets element to
                // 5000 after this lambda is built, advance receives 5000.
                val a = timeout.element
                savedState = f
                // Recorded before the call so that a resume after suspension enters step 1 and
                // does not call advance again.
                label = 1
                if (o2.advance(a, this) == o1) return o1
            }
            1 -> {
                val g = savedState
            }
            else -> throw IllegalStateException(strings[0])
        }
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Passes the same timeout reference rather than its current value, so every copy sees
        // later updates.
        val ty1 = DownloadStreamLambda(timeout, completion as Continuation<Any?>, request, response, sink, owner, source, file, delayer, this.downloader)
        ty1.scope = o as CoroutineScope
        return ty1
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = (create(p1, p2) as DownloadStreamLambda).invokeSuspend(Result.success(Unit))

    companion object {
        internal val strings: Array<String?>

        // Decodes the class's string table
        init {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val s = ""
            val length = "".length
            // Starting chunk length; each later length is the char found just before its chunk.
            var size = '/'
            var offset = -1
            while (true) {
                offset++
                val s1 = decode(26, decodeChars(s.substring(offset, offset + size.code)))
                table[count++] = s1
                offset += size.code
                if (offset >= length) break
                size = s[offset]
            }
            strings = table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x73).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 109
                    1 -> 103
                    2 -> 84
                    3 -> 92
                    4 -> 88
                    5 -> 15
                    else -> 115
                }
                // Each char is XORed with key XOR mask, so running the same pass twice gives back
                // the input.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
