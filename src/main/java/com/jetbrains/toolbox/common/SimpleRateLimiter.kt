package com.jetbrains.toolbox.common

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Default rate limiter implementation
 * Allows up to [requestsLimit] requests in a grace period [gracePeriod] and applies a [cooldown]
 * if more requests than [requestsLimit] were recorded
 */
class SimpleRateLimiter(
    private val gracePeriod: Duration = 5.seconds,
    private val cooldown: Duration = 10.seconds,
    private val requestsLimit: Int = 3,
    private val clock: Clock = Clock.System
) : RateLimiter {

    /**
     * Start of the current counting window, or the end of a cooldown while that lies in the
     * future.
     */
    private val nextRateLimitPeriodStart = atomic<Instant>(Instant.DISTANT_PAST)
    private val requestsInPeriod = atomic(0)


    override fun ensureRateLimit(): Boolean {
        val now = clock.now()
        val nextPeriodStart = nextRateLimitPeriodStart.value

        //ratelimited
        if (nextPeriodStart > now) return false

        // Once the grace period has elapsed, opens a new window at now and resets the count.
        // compareAndSet lets only one concurrent caller do this.
        if (nextPeriodStart + gracePeriod <= now && nextRateLimitPeriodStart.compareAndSet(nextPeriodStart, now)) { //we can start accounting for new requests
            requestsInPeriod.value = 0
        }

        // Going over the limit moves the window start to now + cooldown, so calls return false
        // until then. With the defaults, a 4th call within 5 seconds starts a 10-second block.
        if (requestsInPeriod.incrementAndGet() > requestsLimit) { //we have a rate limited event in our period
            if (nextRateLimitPeriodStart.compareAndSet(nextPeriodStart, now + cooldown)) {
                requestsInPeriod.value = 0
            }

            /**
             * this request should be skipped since we are rate limited
             */
            return false
        }

        return true
    }
}
