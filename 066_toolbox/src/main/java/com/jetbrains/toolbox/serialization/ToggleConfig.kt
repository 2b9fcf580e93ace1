/*
 * Serializable on/off switch that defaults to enabled; @JvmOverloads also gives Java callers a
 * no-argument constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ToggleConfig @JvmOverloads constructor(
    val enabled: Boolean = true
)
