/*
 * Supplies a set of toggles; AggregatedFeatureToggles queries each source through this suspend
 * call.
 */
package com.jetbrains.toolbox.settings

interface FeatureTogglesSource {
    suspend fun featureToggles(): Set<FeatureToggle>
}
