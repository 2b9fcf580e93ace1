package com.jetbrains.toolbox.viewmodel.progress

import kotlin.math.ceil
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Keeps track of how fast something is downloading over the last few seconds.
 */
class TransferRate(timeSource: TimeSource) {
    private val start = timeSource.markNow()
    private val samples = ArrayDeque<Sample>()
    private class Sample(val time: Duration, val bytes: Long)

    /** Speed over the last window, or null before [WarmUp] time has passed. */
    var bytesPerSecond: Long? = null
        private set

    /** Records the total bytes transferred so far and updates [bytesPerSecond]. */
    fun record(bytes: Long) {
        val now = start.elapsedNow()
        samples.addLast(Sample(now, bytes))
        // The sample just added has age zero, so the deque never empties before first() runs.
        while (now - samples.first().time > Window) samples.removeFirst()
        val oldest = samples.first()
        val span = now - oldest.time
        // Bytes are running totals, so the rate is growth since the oldest kept sample: 1,000 to
        // 6,000 over 2.5 s gives 2,000.
        bytesPerSecond = if (span < WarmUp) null
        else ((bytes - oldest.bytes) / span.toDouble(DurationUnit.SECONDS)).toLong()
    }

    /** Time to get the rest, rounded up to seconds. */
    fun remaining(bytesLeft: Long): Duration? {
        val speed = bytesPerSecond
        // A null or zero speed gives null instead of dividing by zero.
        if (speed == null || speed <= 0) return null
        // For example, 4,500 bytes left at 2,000 per second gives 3 s.
        val seconds = ceil(bytesLeft.toDouble() / speed)
        return seconds.toDuration(DurationUnit.SECONDS)
    }

    private companion object {
        private val Window = 5.toDuration(DurationUnit.SECONDS)
        private val WarmUp = 2.toDuration(DurationUnit.SECONDS)
    }
}
