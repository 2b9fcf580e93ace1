package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * Supported ways to open a particular project.
 */
@Serializable
sealed interface LaunchMethod {
    /**
     * Sealed interface, so every implementation lives in this module and package.
     */
    val id: LaunchMethodId
}
