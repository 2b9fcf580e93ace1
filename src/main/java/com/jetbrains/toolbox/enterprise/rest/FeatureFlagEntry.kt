/*
 * Serializable on/off state for one feature flag, keyed by its id.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlagEntry(val id: String, val enabled: Boolean)
