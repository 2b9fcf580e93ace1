/*
 * Serializable holder of backup entries; it defaults to empty, and data-class equality merges
 * identical entries in the set.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBackupOptions(
    val entries: Set<ChannelBackupEntry> = emptySet(),
)
