/*
 * Models a query outcome as found data, a versioned absence, or a failure with its cause, and
 * offers helpers that collapse or inspect these cases.
 */
package com.jetbrains.toolbox.tools.provider

public sealed interface QueryResult<out T> {
  public data class Found<out T>(
    val data: T,
    /**
     * Numerical identifier for the contents of the query.
     */
    val dataVersion: Long
  ) : QueryResult<T>

  /**
   * Yields null only for Error, while NotFound gives a null value with its version.
   */
  public fun getOrNullOnError(): Pair<T?, Long>? {
    return when (this) {
      is Found -> Pair(data, dataVersion)
      is NotFound -> Pair(null, dataVersion)
      is Error -> null
    }
  }

  /**
   * Returns this unchanged, so calls can be chained.
   */
  public fun onError(block: (Throwable) -> Unit): QueryResult<T> {
    if (this is Error) {
      block.invoke(this.cause)
    }
    return this
  }

  public data class NotFound(val dataVersion: Long) : QueryResult<Nothing>

  public data class Error(val cause: Throwable) : QueryResult<Nothing>
}
