package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to update all installed applications.
 */
@Serializable
@SerialName("updateAllInstalledApplications")
object UpdateAllInstalledApplications : Marker()
