package com.jetbrains.toolbox.ui

/**
 * Data class for storing a subset of the internal settings.
 */
data class PartialInternalSettings(
    val enabled: Boolean,
    val gateway: Boolean,
    private val chat: Boolean
)
