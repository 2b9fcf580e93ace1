package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Freshness period.
 */
@Serializable
data class FreshnessPeriod(
    /**
     * Freshness of the period.
     */
    val freshness: Freshness,
    /**
     * Until what point [freshness] is valid.
     */
    @Serializable(InstantIso8601Serializer::class)
    val until: Instant,
) {

    /**
     * Is this freshness period still fresh (meaning the "until" is not in the past).
     */
    val isFresh: Boolean
        get() = if (freshness == Freshness.Installed) false else until > Clock.System.now()

    /**
     * Can the current freshness period be upgraded to the given freshness.
     *
     * This is only the case while this period is still fresh and its freshness spans more days than [targetFreshness].
     *
     * @return `true` if this freshness period can be upgraded to [targetFreshness]; `false` otherwise.
     */
    fun canBeUpgradedTo(targetFreshness: Freshness): Boolean =
        if (isFresh) freshness.days.days > targetFreshness.days.days
        else false
}
