/*
 * Serializable record of name, description, path, type and a list of origins, with the list
 * written under the key allowed_origins.
 */
package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer still encodes these private constructor properties.
 */
@Serializable
data class ChromeManifest(
    private val name: String,
    private val description: String,
    private val path: String,
    private val type: String,
    @SerialName("allowed_origins") private val allowedOrigins: List<String>
) : Manifest
