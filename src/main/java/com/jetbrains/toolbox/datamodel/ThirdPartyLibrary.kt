/*
 * Serializable library entry; decoding requires name and license, while version and both URLs
 * default to empty strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
class ThirdPartyLibrary(
    val name: String,
    val version: String = "",
    val url: String = "",
    val license: String,
    val licenseUrl: String = "",
)
