package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.auth.TokenInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration of a product: its base URL, the location of its plugins XML, optional authentication
 * and the JVM options to add or remove.
 */
@Serializable
data class ProductConfig(
    /**
     * The base URL of the product.
     */
    @SerialName("base_url") val baseUrl: String,
    /**
     * Path of the plugins XML, relative to the installation folder.
     */
    @SerialName("plugins_xml_relative_path") val pluginsXmlRelativePath: String,
    /**
     * Optional authentication information.
     */
    @SerialName("auth") val auth: TokenInfo? = null,
    /**
     * JVM options to add.
     */
    @SerialName("vm_options_add") val vmOptionsAdd: List<String> = emptyList(),
    /**
     * Prefixes of JVM options to remove.
     */
    @SerialName("vm_options_remove_prefix") val vmOptionsRemovePrefix: List<String> = emptyList()
)
