package com.jetbrains.app.keychain

/**
 * The answer of a keychain lookup: the value, no value under that key, or a keychain that cannot
 * be asked; the two failures say why.
 */
sealed interface LookupResult<out T> {
  data class Found<T>(val value: T) : LookupResult<T>

  data class NotFound(val reason: String) : LookupResult<Nothing>

  data class Unavailable(val reason: String) : LookupResult<Nothing>
}
