/*
 * Same five-field serializable shape as ChromeManifest, except the string list is encoded under
 * the key allowed_extensions instead of allowed_origins.
 */
package com.jetbrains.toolbox.extension.manifest.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirefoxManifest(
    private val name: String,
    private val description: String,
    private val path: String,
    private val type: String,
    @SerialName("allowed_extensions") private val allowedExtensions: List<String>
) : Manifest
