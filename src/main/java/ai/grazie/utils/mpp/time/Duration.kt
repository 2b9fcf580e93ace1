/*
 * Stores a time span as milliseconds; seconds multiplies by 1000 and minutes by 60,000.
 */
package ai.grazie.utils.mpp.time

/**
 * A span of time in milliseconds.
 */
@JvmInline
value class Duration(val millis: Long) {
  companion object {
    val ZERO: Duration = Duration(0)

    fun millis(value: Long): Duration = Duration(value)

    fun seconds(value: Long): Duration = Duration(value * 1000)

    fun minutes(value: Long): Duration = Duration(value * 60_000)
  }
}
