/*
 * Wraps a no-argument function so it can be the body of a coroutine started in a CoroutineScope,
 * and this body finishes in one step without suspending. invoke clones the lambda with the new
 * completion and scope, then calls invokeSuspend on the clone. invokeSuspend checks the state,
 * calls the worker synchronously and completes with Unit whatever the worker returned.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Runs the worker function as a coroutine and logs any exception it throws
 * instead of propagating it.
 */
internal class WorkerRunLambda(private val worker: Function0<*>, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Unit>, Any?> {
    private var scope: CoroutineScope? = null

    private var label = 0

    override fun invoke(p1: CoroutineScope, p2: Continuation<in Unit>): Any? =
        (this.create(p1, p2) as WorkerRunLambda).invokeSuspend(Result.success(Unit))

    override fun create(value: Any?,
               completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val worker = WorkerRunLambda(this.worker, completion as Continuation<Any?>)
        worker.scope = value as CoroutineScope
        return worker
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        COROUTINE_SUSPENDED
        // Label 0 is the only valid entry; there is no resumption branch because nothing here
        // suspends.
        if (label != 0) {
            throw IllegalStateException(strings[0])
        }
        result.throwOnFailure()
        scope
        try {
            // The worker's return value is discarded; the coroutine completes with Unit on success
            // and on failure alike.
            worker.invoke()
        } catch (exception: Throwable) {
            // Because the Throwable is caught here, the coroutine that runs this body completes
            // normally even when the worker throws.
            Logger.c(exception, strings[1])
        }

        return Unit
    }

    companion object {
        // Length-prefixed chunks, each decoded with the same key.
        private val strings: Array<out String> = run {
            val wl = Array<String>(3) { "" }
            var n = 0
            val ws = ""
            val ck = ""
                .length
            // The first chunk is 47 characters long, from '/'.code; each later length is the code
            // of the character just before its chunk.
            var len = '/'.code
            var i = -1
            while (true) {
                i++
                wl[n++] = decodeString(15, xorChars(ws.substring(i, i + len)))
                i += len
                if (i >= ck) break
                len = ws[i].code
            }
            wl
        }

        private fun xorChars(s: String): CharArray = s.toCharArray().also { k ->
            val xor = 0x36
            // A one-character chunk is XORed with 0x36; longer chunks are not changed here.
            if (k.size < 2) k[0] = k[0].code.xor(xor).toChar()
        }

        private fun decodeString(s: Int, k: CharArray): String {
            var i = 0
            val ki = k.size
            while (ki > i) {
                val oi = k[i]
                k[i] =
                    oi.code.xor(when (i % 7) {
                        0 -> 0x7e
                        1 -> 0x56
                        2 -> 0x12
                        3 -> 0x5b
                        4 -> 0x73
                        5 -> 0x15
                        else -> 0x36
                    }.xor(s)).toChar()
                ++i
            }
            return String(k).intern()
        }
    }
}
