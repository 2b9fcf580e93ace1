package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to uninstall an item with the specified version.
 */
@Serializable
@SerialName("uninstallApplication")
class UninstallApplication(
    /**
     * The id of the application.
     */
    val applicationId: String,
    /**
     * The version of the application.
     */
    val version: String
) : Marker()
