package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult
import kotlin.time.Instant

/**
 * Records that [result] has been received and that it's not necessary to ask again
 * until [until].
 *
 * @param result the cached unavailable result.
 * @param until the next moment in time when we may ask again.
 */
internal data class CachedUnavailable(
    val result: LookupResult.Unavailable,
    val until: Instant
)
