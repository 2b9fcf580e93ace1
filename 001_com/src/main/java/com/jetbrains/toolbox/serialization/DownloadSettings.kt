/*
 * Holds download options as a mutable serializable record whose three flags use snake_case keys
 * when encoded.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key gives false, an empty map or a
 * null proxy.
 */
@Serializable
data class DownloadSettings(
  var enabled: Boolean = false,
  var properties: Map<String, String> = emptyMap(),
  @SerialName("build_for_installed")
  var buildForInstalled: Boolean = false,
  @SerialName("build_for_manually_installed")
  var buildForManuallyInstalled: Boolean = false,
  var proxy: AuthInfo? = null,
  @SerialName("force_use_cdn")
  var forceUseCdn: Boolean = false
)
