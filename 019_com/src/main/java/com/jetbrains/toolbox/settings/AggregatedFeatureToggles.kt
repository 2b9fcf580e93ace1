/*
 * Reports a feature toggle as enabled when any source lists it.
 */
package com.jetbrains.toolbox.settings

class AggregatedFeatureToggles(private val sources: List<FeatureTogglesSource>) {
  suspend fun contains(feature: FeatureToggle): Boolean = sources.any { it.featureToggles().contains(feature) }
}
