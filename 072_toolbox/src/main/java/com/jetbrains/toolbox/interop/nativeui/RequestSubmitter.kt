package com.jetbrains.toolbox.interop.nativeui

import b.a.a.DV
import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

/**
 * Runs a [RequestCoroutine] for each received request and blocks until it completes.
 */
internal class RequestSubmitter(val client: DV) :
    Lambda<Unit>(1), (Pair<String, fR?>) -> Unit {
    override fun invoke(request: Pair<String, fR?>) {
        runBlocking(block = RequestCoroutine(this, request, null))
    }
}
