package com.jetbrains.toolbox.common

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class SimpleRateLimiter(
  private val gracePeriod: Duration = 5.seconds,
  private val cooldown: Duration = 10.seconds,
  private val requestsLimit: Int = 3,
  private val clock: Clock = Clock.System,
) : RateLimiter {

  /**
   * Next period when rate limit will activate
   */
  private val nextRateLimitPeriodStart = AtomicReference(Instant.DISTANT_PAST)

  /**
   * Current requests count in a rate limit period. Gets reset on the start of the next period.
   */
  private val requestsInPeriod = AtomicInteger(0)

  /**
   * Returns true if the limit was not reached
   * Uses simple counters algorithm
   */
  override fun ensureRateLimit(): Boolean {
    val now = clock.now()

    val nextRateLimitPeriodStartInstant = nextRateLimitPeriodStart.get()
    // During a cooldown every call is refused and is not counted.
    if (nextRateLimitPeriodStartInstant > now) {
      // rate limit is in effect
      return false
    }

    // A counting window lasts gracePeriod from its start. The compareAndSet lets only one
    // concurrent caller restart the window and zero the counter.
    if (nextRateLimitPeriodStartInstant + gracePeriod <= now) {
      // rate limit period is over
      // try resetting the request counter and the time of the next rate limit
      if (nextRateLimitPeriodStart.compareAndSet(nextRateLimitPeriodStartInstant, now)) {
        requestsInPeriod.set(0)
      }
    }

    // the next rate limit period has already been started or we are in grace period
    // just increase the current count
    if (requestsInPeriod.incrementAndGet() > requestsLimit) {
      // rate limit hit, reset the request counter, and force the rate limit to be in effect for next cooldown period
      if (nextRateLimitPeriodStart.compareAndSet(nextRateLimitPeriodStartInstant, now + cooldown)) {
        requestsInPeriod.set(0)
      }
      return false
    }
    return true
  }
}
