/*
 * Serializable record in which only name is required; details defaults to null and items to an
 * empty list.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
internal data class SettingsRecord(
    val name: String,
    val details: EventMessage? = null,
    val items: List<TextValue> = emptyList()
)
