package ai.grazie.client.common.retry

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.time.Duration
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * How long to wait before each retry.
 */
fun interface ClientRetryStrategy {
  /** The pause before retry number [attempt] (1 for the first retry). */
  fun delayBefore(attempt: Int): Duration

  companion object {
    /**
     * [initialInterval] doubled for each further retry up to [maxInterval], plus a random part of
     * at most [jitter].
     */
    fun exponential(
      initialInterval: Duration = Duration.millis(500),
      jitter: Duration = Duration.millis(100),
      maxInterval: Duration = Duration.seconds(30),
    ): ClientRetryStrategy = ClientRetryStrategy { attempt ->
      val base = (initialInterval.millis.toDouble() * Math.pow(2.0, (attempt - 1).toDouble())).toLong().coerceAtMost(maxInterval.millis)
      Duration.millis(base + if (jitter.millis > 0) Random.nextLong(jitter.millis + 1) else 0)
    }

    val Default: ClientRetryStrategy = exponential()
  }
}

/**
 * Whether a failed REST call is worth retrying: a server error, too many requests, or a broken
 * connection.
 */
fun Throwable.restfulRetryOn(): Boolean = when (this) {
  is HTTPStatusException -> isServerError || this is HTTPStatusException.TooManyRequests
  is IOException -> true
  else -> false
}

/**
 * Runs [block], and again after the pauses of [strategy] while it fails with what [retryOn]
 * accepts, [maxAttempts] times at most; the last failure is thrown.
 */
suspend fun <T> withHttpBackoff(
  strategy: ClientRetryStrategy = ClientRetryStrategy.Default,
  maxAttempts: Int = 5,
  retryOn: (Throwable) -> Boolean = { it.restfulRetryOn() },
  logger: MPPLogger? = null,
  block: suspend () -> T,
): T {
  var attempt = 1
  while (true) {
    try {
      return block()
    }
    catch (t: Throwable) {
      if (attempt >= maxAttempts || !retryOn(t)) throw t
      logger?.info { "Request failed (attempt $attempt of $maxAttempts), retrying: ${t.message}" }
      delay(strategy.delayBefore(attempt).millis)
      attempt++
    }
  }
}

/** [withHttpBackoff] for calls of this client, logging the retries to [logger]. */
suspend fun <T> SuspendableHTTPClient.withHttpBackoff(logger: MPPLogger, block: suspend SuspendableHTTPClient.() -> T): T =
  ai.grazie.client.common.retry.withHttpBackoff(logger = logger) { block() }
