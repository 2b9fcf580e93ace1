/*
 * Describes an extension's id, version, metadata and API version as a data class that
 * kotlinx.serialization can read and write.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.Serializable

/**
 * The compatible version range and icon default to null, so input may leave them out.
 */
@Serializable
public data class ExtensionJson(
  val id: String,
  val version: BuildNumber,
  val meta: Meta,
  val apiVersion: BuildNumber,
  val compatibleVersionRange: CompatibleVersionRange? = null,
  val icon: DataUrl? = null,
)
