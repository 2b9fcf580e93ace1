/*
 * Wraps installation history entries in a kotlinx-serializable container.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * When input omits history, decoding falls back to an empty list.
 */
@Serializable
data class InstallationHistory(val history: List<InstallationHistoryEntry> = ArrayList())
