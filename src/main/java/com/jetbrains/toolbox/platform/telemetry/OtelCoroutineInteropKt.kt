/*
 * Bridges OpenTelemetry result codes and coroutines in both directions. await suspends until the
 * code completes and rethrows its failure throwable if one is set. Cancelling the await does not
 * stop the underlying operation. toResultCode succeeds when a Job finishes normally and otherwise
 * fails with the Job's cancellation or error cause.
 */
@file:JvmName("OtelCoroutineInteropKt")

package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.sdk.common.CompletableResultCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun CompletableResultCode.await() {
    suspendCancellableCoroutine { continuation ->
        this.whenComplete {
            val ex = failureThrowable
            if (ex != null) {
                continuation.resumeWith(Result.failure(ex))
            } else {
                continuation.resumeWith(Result.success(Unit))
            }
        }
    }
}

fun Job.toResultCode(): CompletableResultCode {
    val result = CompletableResultCode()
    invokeOnCompletion { cause ->
        if (cause != null) result.failExceptionally(cause) else result.succeed()
    }
    return result
}
