/*
 * Pairs an optional version, serialized under the key full_html, with an optional artifact; both
 * default to null.
 */
package com.jetbrains.toolbox.model

import c.b.SerialName
import c.b.Serializable

@Serializable
data class UpdateInfo2(@SerialName("full_html") private val version: String? = null, private val artifact: Artifact? = null)
