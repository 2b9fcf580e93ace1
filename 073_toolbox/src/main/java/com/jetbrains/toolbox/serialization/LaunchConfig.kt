/*
 * Holds launch settings for kotlinx serialization, storing maxHeap and dataLocation under
 * snake_case keys.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when any of the three keys is absent.
 */
@Serializable
data class LaunchConfig(
    var label: String? = null,

    @SerialName("default_xmx")
    val maxHeap: String = "",

    @SerialName("data_location")
    var dataLocation: String = ""
)
