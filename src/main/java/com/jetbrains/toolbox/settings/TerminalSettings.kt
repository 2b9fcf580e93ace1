/*
 * Serializable terminal preference: a selected application id or a custom executable, stored under
 * snake_case keys.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so keys missing from input decode as null.
 */
@Serializable
data class TerminalSettings(
    @SerialName("selected_application_id")
    val selectedApplicationId: String? = null,
    @SerialName("custom_executable")
    val customExecutable: String? = null
)
