package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.delay
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.Call
import okhttp3.Response

/**
 * The function performs an HTTP request up to 'retries' times internally,
 * waiting 1 second * 2^attempt after each failed attempt
 * in case of HTTP 429 Too Many Requests or any other exception,
 * and 'initialDelay' * 2^retries before the last attempt
 */
suspend fun Call.awaitWithRetries(retries: Int = 3, initialDelay: Duration = 1.seconds): Response {
    repeat(retries - 1) { restOfRetries -> // retry retries - 1 times
        try {
            // An OkHttp Call executes only once, so each attempt runs a fresh clone.
            val response = clone().await()
            if (response.code != 429)
                return response
            response.close()
        } catch (_: Exception) {
            // ignore
        }
        delay(1.seconds * 2.0.pow(restOfRetries))
    }
    // With defaults, waits 1s, 2s, then 8s here; retries of 1 or less skip the loop.
    delay(initialDelay * 2.0.pow(retries)) // before the last attempt
    // This attempt returns a 429 and lets exceptions propagate.
    return clone().await()
}
