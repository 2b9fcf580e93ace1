package com.jetbrains.toolbox.common

/** Decides whether a request may go ahead now or must be dropped. */
interface RateLimiter {
  /** True when the request may go ahead; false when the rate limit drops it. */
  fun ensureRateLimit(): Boolean
}
