package com.jetbrains.toolbox.tools.provider

/**
 * Sealed interface representing possible states of a query,
 * [Found] is issued when a [data] with corresponding available [dataVersion] is found,
 * [NotFound] is issued when no [data] is found,
 * [Error] emitted when an [cause] occurred during attempting to obtain [data], and attempt would lead either to [Found], or to [NotFound].
 */
sealed interface QueryResult<out T> {

  /**
   * Indicates whether the query was successful and some [data] associated with available [dataVersion] was found.
   */
  data class Found<out T>(val data: T, val dataVersion: Long) : QueryResult<T>

  /**
   * Indicates that the query was successful but no [data] was found associated with available [dataVersion].
   */
  data class NotFound(val dataVersion: Long) : QueryResult<Nothing>

  /**
   * Indicates the [cause] of a failure of a query.
   */
  data class Error(val cause: Throwable) : QueryResult<Nothing>

  /**
   * @return [Found] or [NotFound] result wrapped into [Pair]
   * or `null` if it's an error result
   */
  fun getOrNullOnError(): Pair<T?, Long>? = when (this) {
    is Found -> data to dataVersion
    is NotFound -> null to dataVersion
    is Error -> null
  }

  /**
   * Calls block only for Error; Found and NotFound pass through without calling it.
   */
  fun onError(block: (Throwable) -> Unit): QueryResult<T> {
    if (this is Error) {
      block(cause)
    }
    // The same result is returned even after an Error, so calls can be chained and later steps
    // still see the failure.
    return this
  }
}
