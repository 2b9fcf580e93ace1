/*
 * Serializable wrapper holding feature flag entries under an items list.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlags(val items: List<FeatureFlagEntry>)
