package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Data class that holds IntelliJ's configurable options
@Serializable
data class IntelliJModel(
var xmx: String? = null,
    @SerialName("default_xmx")
    val defaultXmx: String = "",
    @SerialName("data_location")
    var dataLocation: String = "",
)
