/*
 * Serializable settings for a remote source: base URL, plugins XML path, optional auth, and VM
 * options to add or remove by prefix.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.auth.AuthToken
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two path fields lack defaults, so decoding fails if either is missing.
 */
@Serializable
data class RemoteConfig(
    @SerialName("base_url")
    val baseUrl: String,

    @SerialName("plugins_xml_relative_path")
    val pluginsXmlRelativePath: String,

    @SerialName("auth")
    val auth: AuthToken? = null,

    @SerialName("vm_options_add")
    val vmOptionsAdd: List<String> = emptyList(),

    @SerialName("vm_options_remove_prefix")
    val vmOptionsRemovePrefix: List<String> = emptyList()
)
