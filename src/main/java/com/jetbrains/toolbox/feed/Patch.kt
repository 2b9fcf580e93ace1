/*
 * Describes one downloadable patch taking an install from one build number to another, as a
 * serializable record.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input and then take those defaults; os is
 * still serialized even though it is private.
 */
@Serializable
data class Patch(
    val buildNumberFrom: BuildNumber,
    val buildNumberTo: BuildNumber,
    private val os: RemoteOs,
    val type: PatchFormat = PatchFormat.Unknown,
    val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum>,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null,
)
