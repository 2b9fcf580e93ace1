/*
 * Retries an OkHttp call with exponential backoff, running each attempt on a fresh clone of the
 * call. Before the last attempt, a thrown exception or a 429 response counts as a failure. The
 * last attempt's response or exception goes straight to the caller.
 */
@file:JvmName("HttpUtilsConnectorKt")

package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.delay
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.Call
import okhttp3.Response

suspend fun Call.awaitWithRetries(retries: Int = 3, initialDelay: Duration = 1.seconds): Response {
    var delay = 1.seconds
    val factor = 2.0

    repeat(retries - 1) { attempt ->
        try {
            // A 429 response is closed before it is discarded, which releases its body; any other
            // status is returned at once.
            await(clone()).also { if (it.code == 429) it.close() }.takeIf { it.code != 429 }
        } catch (e: Exception) {
            null
        }?.let { response ->
            return response
        }

        delay(delay * factor.pow(attempt))
    }

    // Last attempt
    delay(initialDelay * factor.pow(retries))
    return await(clone())
}
