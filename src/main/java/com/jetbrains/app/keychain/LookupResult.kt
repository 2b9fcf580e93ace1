package com.jetbrains.app.keychain

/**
 * The outcome of looking up a secret or a token: [Found], [NotFound] (nothing is stored, or it can't
 * be used: a new login is needed) or [Unavailable] (the lookup can't be made now, e.g. no keychain
 * or no network; a later retry may succeed).
 */
sealed class LookupResult<out T> {
  data class Found<out T>(val value: T) : LookupResult<T>()

  data class NotFound(val reason: String) : LookupResult<Nothing>()

  data class Unavailable(val reason: String) : LookupResult<Nothing>()

  /**
   * Transforms a found value; [NotFound] and [Unavailable] pass through.
   */
  inline fun <R> map(transform: (T) -> R): LookupResult<R> = when (this) {
    is Found -> Found(transform(value))
    is NotFound -> this
    is Unavailable -> this
  }

  /**
   * Continues with another lookup from a found value; [NotFound] and [Unavailable] pass through.
   */
  inline fun <R> flatMap(transform: (T) -> LookupResult<R>): LookupResult<R> = when (this) {
    is Found -> transform(value)
    is NotFound -> this
    is Unavailable -> this
  }
}
