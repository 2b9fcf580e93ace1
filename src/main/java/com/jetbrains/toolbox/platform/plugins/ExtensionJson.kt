/*
 * Serializable description of an extension: its plugin id, version, metadata and API version. The
 * id and both build numbers are written through their own serializers, and an optional icon is
 * carried as a data URI.
 */
package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.toolbox.gateway.Meta
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.platform.mime.DataUriSerializer

import kotlinx.serialization.Serializable

/**
 * The icon defaults to null, so input that lacks it still decodes.
 */
@Serializable
data class ExtensionJson(
  @Serializable(with = PluginIdSerializer::class)
  val id: PluginId,
  @Serializable(with = BuildNumberSerializer::class)
  val version: BuildNumber,
  val meta: Meta,
  @Serializable(with = BuildNumberSerializer::class)
  val apiVersion: BuildNumber,
  @Serializable(with = DataUriSerializer::class)
  val icon: DataUri? = null,
)
