/*
 * Reads the system clock, returning epoch seconds, an Instant, or a local date-time.
 */
package com.jetbrains.toolbox.accounts

import java.time.Instant
import java.time.LocalDateTime

class TimeProvider {
    fun nowInSeconds() = instantNow().epochSecond
    fun instantNow(): Instant = Instant.now()
    fun dateTimeNow(): LocalDateTime = LocalDateTime.now()
}
