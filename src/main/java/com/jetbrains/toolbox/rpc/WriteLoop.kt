/*
 * Runs on a blocking thread, pumping outgoing messages through the outer transport until an
 * exception ends the loop. It then resumes the waiting continuation with the outcome. Any other
 * exception is stored in the shared reference, so its holder can read it as well.
 */
package com.jetbrains.toolbox.rpc

import java.util.concurrent.CancellationException

import kotlin.Result
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref

import org.tinylog.kotlin.Logger

internal class WriteLoop(
    val exception: Ref.ObjectRef<Throwable>,
    val threadName: String,
    val outer: RemoteToolboxStreamTransportImpl,
    val cont: CancellableContinuation<Result<Unit>>,
) : () -> Unit {
    override fun invoke() {
        try {
            // Each pass blocks the thread until pumpOutgoing returns; only an exception leaves
            // this loop.
            while (true) runBlocking { outer.pumpOutgoing() }
        } catch (ex: CancellationException) {
            // suppress
        } catch (ex: InterruptedException) {
            // suppress
        } catch (ex: Exception) {
            exception.element = ex
            Logger.info(ex, "$threadName finished due to exception")
        } finally {
            finish()
        }
    }

    private fun finish() {
        Logger.info("Writer thread for ${outer.address} finished")
        if (cont.isActive) {
            // Cancellation and interruption store nothing. An active continuation therefore gets a
            // generic IllegalStateException, which is also written into the shared reference.
            if (exception.element == null) exception.element = IllegalStateException(
                "Transport finished without a cancellation and an exception"
            )
            cont.resume(Result.failure(exception.element!!))
        } else {
            cont.resume(Result.success(Unit))
        }
    }
}
