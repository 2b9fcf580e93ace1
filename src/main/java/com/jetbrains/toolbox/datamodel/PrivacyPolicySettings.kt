/*
 * Stores an optional accepted version string, serialized as eua_accepted_version, defaulting to
 * null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyPolicySettings(
  @SerialName("eua_accepted_version")
  var acceptedVersion: String? = null
)
