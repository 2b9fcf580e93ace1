/*
 * Describes one remote patch entry that takes an application from one build to another on a given
 * OS, with its download URL, size, checksums and optional extras, decoded via
 * kotlinx.serialization.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the decoded input, while every other property is
 * required.
 */
@Serializable
data class RemotePatchItem(
  @SerialName("application_id")
  val applicationType: ApplicationType,
  @SerialName("from_build")
  val buildFrom: BuildNumber,
  @SerialName("to_build")
  val buildTo: BuildNumber,
  val os: RemoteOs,
  val type: PatchFormat = PatchFormat.Unknown,
  val url: String,
  val size: Long,
  val checksums: List<RemoteChecksum>,
  val auth: Authenticator? = null,
  val command: List<String> = emptyList(),
  val asserts: PatchAsserts? = null
)
