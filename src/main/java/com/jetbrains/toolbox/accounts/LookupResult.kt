package com.jetbrains.toolbox.accounts

/**
 * The outcome of looking up a token or an authorization: [Found], [NotFound] (a new login is needed)
 * or [Unavailable] (the lookup could not be made now, e.g. no network; a later retry may succeed).
 */
sealed interface LookupResult<out T> {
  data class Found<out T>(val value: T) : LookupResult<T>

  data class NotFound(val message: String) : LookupResult<Nothing>

  data class Unavailable(val message: String) : LookupResult<Nothing>
}
