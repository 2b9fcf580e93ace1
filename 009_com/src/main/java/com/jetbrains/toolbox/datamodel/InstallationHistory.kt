/*
 * Serializable wrapper around a list of history entries that defaults to empty when absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistory(
    val history: List<InstallationHistoryEntry> = ArrayList(),
)
