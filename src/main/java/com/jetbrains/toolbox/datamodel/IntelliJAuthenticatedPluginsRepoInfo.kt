/*
 * Holds a plugin repository's settings for kotlinx.serialization: a base URL, a relative plugins
 * XML path, optional authentication, and JVM options to add or strip by prefix.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are snake_case; absent auth or option lists decode as null or empty.
 */
@Serializable
data class IntelliJAuthenticatedPluginsRepoInfo(
    @SerialName("base_url")
    val baseUrl: String,
    @SerialName("plugins_xml_relative_path")
    val pluginsXmlRelativePath: String,
    @SerialName("auth")
    val auth: Authenticator? = null,
    @SerialName("vm_options_add")
    val vmOptionsToAdd: List<String> = emptyList(),
    @SerialName("vm_options_remove_prefix")
    val vmOptionsPrefixesToRemove: List<String> = emptyList()
)
