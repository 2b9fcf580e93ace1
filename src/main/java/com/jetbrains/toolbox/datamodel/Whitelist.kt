/*
 * Serializable model of groups plus optional rules and version, both defaulted when absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Whitelist(
    val groups: List<WhitelistGroup>,
    val rules: Rules? = null,
    val version: String = ""
)
