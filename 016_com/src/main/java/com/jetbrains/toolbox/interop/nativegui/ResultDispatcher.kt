/*
 * Runs a ResultDispatchBlock for each ByteMessage under runBlocking, blocking the caller until
 * that block completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DU
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

internal class ResultDispatcher(val service: DU) : Lambda<Unit>(1),
    Function1<ByteMessage, Unit> {

    override fun invoke(message: ByteMessage) {
        runBlocking(block = ResultDispatchBlock(this, message, null))
    }
}
