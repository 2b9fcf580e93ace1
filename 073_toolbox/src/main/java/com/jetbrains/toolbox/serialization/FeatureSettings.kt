/*
 * Serializable record pairing an enabled flag with a BuildNumber and an UpdateRequest that may be
 * null.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class FeatureSettings(val enabled: Boolean, val settings: BuildNumber, val options: UpdateRequest?)
