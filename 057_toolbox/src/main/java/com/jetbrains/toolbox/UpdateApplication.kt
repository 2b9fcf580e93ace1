package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to update installed application.
 */
@Serializable
@SerialName("updateApplication")
class UpdateApplication(
    /**
     * The id of the application.
     */
    val applicationId: String,
    /**
     * The version of the application.
     */
    val version: String
) : Marker()
