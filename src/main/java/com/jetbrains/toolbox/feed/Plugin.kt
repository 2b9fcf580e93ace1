/*
 * Models one plugin feed entry for kotlinx serialization, mapping the keys icon_url, api_version
 * and compatible_range to renamed properties and reading icon and url through DataUriSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults (name, description, icon, url) may be absent from input; id, version,
 * apiVersion and compatibleRange have none and must be present.
 */
@Serializable
data class Plugin (
  private val id: PluginId,
  val name: String = "",
  val description: String = "",
  @Serializable(with = DataUriSerializer::class) @SerialName("icon_url")
  val icon: DataUri? = null,
  @Serializable(with = DataUriSerializer::class)
  private val url: DataUri? = null,
  val version: BuildNumber,
  @SerialName("api_version")
  private val apiVersion: BuildNumber,
  @SerialName("compatible_range")
  private val compatibleRange: BuildRange
)
