/*
 * Converts between keychain LookupResult values and nullable strings: Found maps to its value,
 * NotFound to an empty string and Unavailable to null, and the reverse function maps them back.
 */
package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult

internal fun LookupResult<String>.toNullableString(): String? = when (this) {
  is LookupResult.Found -> value
  is LookupResult.NotFound -> ""
  is LookupResult.Unavailable -> null
}

internal fun String?.toLookupResult(): LookupResult<String> {
  if (this == null) {
    return LookupResult.Unavailable("unavailable")
  }
  if (this == "") {
    return LookupResult.NotFound("not found")
  }
  return LookupResult.Found(this)
}
