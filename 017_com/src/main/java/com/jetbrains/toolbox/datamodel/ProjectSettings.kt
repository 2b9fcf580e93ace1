/*
 * Per-project settings record that kotlinx.serialization converts to and from serialized form.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode; open is stored under default_open_item.
 */
@Serializable
data class ProjectSettings(
    var favorite: Boolean = false, var hidden: String = "",
    @SerialName("default_open_item") var open: ApplicationIdAndChannel? = null,
)
