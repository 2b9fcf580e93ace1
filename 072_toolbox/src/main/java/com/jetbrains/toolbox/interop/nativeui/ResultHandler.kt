package com.jetbrains.toolbox.interop.nativeui

import b.a.a.DV
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

/**
 * Runs a [ResultCoroutine] for each received message and blocks until it completes.
 */
internal class ResultHandler(val client: DV) : Lambda<Unit>(1), (NativeMessage) -> Unit {
    override fun invoke(message: NativeMessage) {
        runBlocking(block = ResultCoroutine(this, message, null))
    }
}
