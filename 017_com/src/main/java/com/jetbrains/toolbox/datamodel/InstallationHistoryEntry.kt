/*
 * Serializable record pairing a history action, a remote feed item and a timestamp string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistoryEntry(
    val action: HistoryAction,
    val item: RemoteFeedItem,
    val timestamp: String
)
