package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Downgrades a toolbox frontend application version.
 */
@Serializable
@SerialName("downgradeApplication")
data class DowngradeApplicationRequest(
    val applicationName: String,
    val version: String
) : SerializableBase()
