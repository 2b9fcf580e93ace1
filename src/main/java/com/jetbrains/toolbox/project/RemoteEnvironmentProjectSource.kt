/*
 * Project source with exactly two variants, both data objects without state, so which variant it
 * is carries all its information.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a detected or externally launched remote environment.
 */
@Serializable
sealed interface RemoteEnvironmentProjectSource : ProjectSource {
    /**
     * The SerialName strings are the type tags in serialized data, so changing them stops values
     * already stored from being read back.
     */
    @Serializable
    @SerialName("remote-env-detected")
    data object Detected : RemoteEnvironmentProjectSource

    @Serializable
    @SerialName("remote-env-external")
    data object External : RemoteEnvironmentProjectSource
}
