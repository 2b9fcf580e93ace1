/*
 * Serializable item display state; @Required makes every field mandatory in decoded input despite
 * defaults.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class ItemState(
    @Required val enabled: Boolean = true,
    @Required val visible: Boolean = true,
    @Required val title: String = "",
    @Required val subtitle: String = ""
)
