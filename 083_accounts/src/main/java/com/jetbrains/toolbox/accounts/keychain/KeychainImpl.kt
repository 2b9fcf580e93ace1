package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult

/**
 * NotFound becomes an empty string and Unavailable becomes null, so a Found empty value converts
 * back as NotFound.
 */
private fun LookupResult<String>.toNullableString(): String? = when (this) {
    is LookupResult.Found -> value
    is LookupResult.NotFound -> ""
    is LookupResult.Unavailable -> null
}

private fun String?.toLookupResult(): LookupResult<String> = when {
    this == null -> LookupResult.Unavailable(reason = "unavailable")
    this == "" -> LookupResult.NotFound(reason = "not found")
    else -> LookupResult.Found(value = this)
}
