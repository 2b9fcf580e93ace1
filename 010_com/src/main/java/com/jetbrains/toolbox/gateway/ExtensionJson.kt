/*
 * Holds an extension's serialized record, with a required id, version, metadata and API version,
 * and an optional compatibility range and icon.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when compatibleVersionRange or icon is absent from the
 * input.
 */
@Serializable
data class ExtensionJson(
    val id: String,
    val version: BuildNumber,
    val meta: Meta,
    val apiVersion: BuildNumber,
    val compatibleVersionRange: CompatibleVersionRange? = null,
    val icon: DataUrl? = null
)
