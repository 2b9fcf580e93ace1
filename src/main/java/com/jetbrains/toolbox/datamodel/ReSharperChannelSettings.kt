/*
 * Mutable serializable pair of optional strings, hive and active build, both defaulting to null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The activeBuild property is serialized under the name active_build.
 */
@Serializable
data class ReSharperChannelSettings(
    var hive: String? = null,
    @SerialName("active_build")
    var activeBuild: String? = null
)
