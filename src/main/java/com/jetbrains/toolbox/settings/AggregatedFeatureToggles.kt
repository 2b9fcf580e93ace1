/*
 * True when any source's set contains the toggle; stops at the first match.
 */
package com.jetbrains.toolbox.settings

class AggregatedFeatureToggles(private val sources: List<FeatureTogglesSource>) {
    suspend fun contains(feature: FeatureToggle) = sources.any { feature in it.featureToggles() }
}
