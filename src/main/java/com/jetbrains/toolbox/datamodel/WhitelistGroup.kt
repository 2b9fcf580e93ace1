/*
 * Serializable group with an id, optional rules and build ranges.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input missing rules or builds.
 */
@Serializable
data class WhitelistGroup(
    val id: String,
    val rules: Rules? = null,
    val builds: List<BuildRange> = emptyList()
)
