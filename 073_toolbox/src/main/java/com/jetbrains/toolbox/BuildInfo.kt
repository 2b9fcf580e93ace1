/*
 * Serializable record of one build's metadata, sent as a Message; children holds nested BuildInfo
 * records, so builds can form a tree.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class BuildInfo(
val channelId: String,
val version: String,
val `fileName`: String,
val sizeBytes: Long,
val timestamp: Long,
val expiresAt: Long,
val type: com.jetbrains.toolbox.ProgressMode,
val isEnabled: Boolean,
val isSigned: Boolean,
val url: String,
val children: List <com.jetbrains.toolbox.BuildInfo>,
) : com.jetbrains.toolbox.Message()
