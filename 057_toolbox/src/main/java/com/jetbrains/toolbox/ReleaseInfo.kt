/*
 * Models one software release as a kotlinx-serializable subtype of Message.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * The previousVersions field holds more ReleaseInfo values, each with its own previousVersions, so
 * the encoded data can form a tree of releases.
 */
@Serializable
data class ReleaseInfo(
    val version: String,
    val platform: DialogMessage,
    val timestamp: Long,
    val expiry: Long,
    val sizeBytes: Long,
    val channel: ProgressMode,
    val prerelease: Boolean,
    val enabled: Boolean,
    val changelog: String,
    val previousVersions: List<ReleaseInfo>
    ): Message()
