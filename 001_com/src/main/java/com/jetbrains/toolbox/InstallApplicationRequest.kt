package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

/**
 * Asks backend to install an application from the given path.
 */
@Serializable
@SerialName("installApplication")
data class InstallApplicationRequest(
    val name: String,
    val path: String
) : SerializableBase()
