/*
 * Mutable serializable update settings; both fields have defaults, so decoding accepts input
 * missing either key.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(var enabled: Boolean = false, var name: String? = null)
