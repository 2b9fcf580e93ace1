/*
 * Forwards a string-keyed result pair by blocking the calling thread until a send coroutine built
 * from this forwarder and the pair completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DT
import com.a.a.c.j.fR
import kotlinx.coroutines.runBlocking

internal class ResultForwarder(val client : DT) : Function1<Pair<String, fR>, Unit> {

    override operator fun invoke(result : Pair<String, fR>) = forwardResult(result)

    fun forwardResult(result : Pair<String, fR>) {
        runBlocking(block = NativeGuiSendCoroutine(this, result))
    }
}
