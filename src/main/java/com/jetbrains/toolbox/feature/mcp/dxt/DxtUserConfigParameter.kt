/*
 * Holds one user-settable configuration parameter: its kind, label, default values, flags and
 * optional bounds.
 */
package com.jetbrains.toolbox.feature.mcp.dxt

import kotlinx.serialization.Serializable

/**
 * Only type, title and default have no fallback values, so decoding requires all three.
 */
@Serializable
class DxtUserConfigParameter(
    val type: DxtUserConfigParameterType,
    val title: String,
    val description: String? = null,
    val required: Boolean = false,
    val default: List<String>,
    val multiple: Boolean = false,
    val sensitive: Boolean = false,
    val min: Int? = null,
    val max: Int? = null
)
