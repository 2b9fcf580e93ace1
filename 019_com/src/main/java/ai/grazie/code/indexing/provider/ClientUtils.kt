/*
 * Wraps a suspending LLM call in the gateway client's HTTP backoff, with a filter that decides
 * which failures get another attempt. Callers pass the attempt limit and the strategy. Transient
 * network and stream faults are retried, and every other error escapes at once.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.client.common.retry.ClientRetryStrategy
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import io.ktor.client.network.sockets.ConnectTimeoutException
import java.io.IOException

suspend fun <Client : Any, T> Client.llmCallWithRetry(
    retryCount: Int,
    retryStrategy: ClientRetryStrategy,
    retryOnTooManyRequests: Boolean = true,
    call: suspend () -> T
): T {
    return this.withHttpBackoff(
        retryStrategy = retryStrategy,
        maxAttempts = retryCount,
        shouldRetry = { shouldRetry(retryOnTooManyRequests, it) }
    ) {
        call()
    }
}

private fun shouldRetry(retryOnTooManyRequests: Boolean, throwable: Throwable): Boolean {
    return when {
        throwable is HTTPStatusException -> {
            // Server errors always retry. A 429 retries only while the flag is set, so passing
            // false makes rate limiting fail on the first response.
            throwable.isServerError || (retryOnTooManyRequests && throwable is HTTPStatusException.TooManyRequests)
        }

        throwable is ConnectTimeoutException -> true

        throwable is IOException -> true

        throwable is ContinuousSSEException.PrematureEnd -> true

        throwable is ContinuousSSEException.Error -> true

        else -> false
    }
}
