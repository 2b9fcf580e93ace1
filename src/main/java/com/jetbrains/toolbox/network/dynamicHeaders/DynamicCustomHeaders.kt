/*
 * Headers with an expiry and an issue instant. empty() has no headers, and both of its instants
 * are DISTANT_PAST, earlier than any real time.
 */
package com.jetbrains.toolbox.network.dynamicHeaders

import kotlin.time.Instant

data class DynamicCustomHeaders constructor(
    val headers: List<DynamicCustomHeader>,

    val exp: Instant,

    val issuedAt: Instant
) {
    companion object {
        fun empty(): DynamicCustomHeaders {
            return DynamicCustomHeaders(
                headers = emptyList(),
                exp = Instant.DISTANT_PAST,
                issuedAt = Instant.DISTANT_PAST
            )
        }
    }
}
