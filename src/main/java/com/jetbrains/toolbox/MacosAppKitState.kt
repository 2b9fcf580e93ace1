/*
 * Serializable record of macOS AppKit state, carried in window diagnostics snapshots.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * The fields are private, so outside code sees them only through serialization, equality and
 * toString.
 */
@Serializable
data class MacosAppKitState(
    private val activationPolicy: String? = null,
    private val appActive: Boolean,
    private val keyWindowTitle: String? = null,
    private val mainWindowTitle: String? = null,
    private val hasMainMenu: Boolean,
    private val menuBarOwnedByUs: Boolean,
)
