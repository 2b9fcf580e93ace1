/*
 * Holds a serializable freshness level with an ISO-8601 expiry; a level counts as fresh until that
 * expiry, except Installed, which never does.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriod(
    private val freshness: Freshness,
    @Serializable(InstantIso8601Serializer::class)
    private val until: Instant,
) {
    fun isFresh(): Boolean {
        if(freshness == Freshness.Installed) return false
        return until > Clock.System.now()
    }

    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean {
        // Upgrading needs a fresh period and strictly more days than the target, so equal day
        // counts yield false.
        return isFresh() && freshness.days.days > targetFreshness.days.days
    }
}
