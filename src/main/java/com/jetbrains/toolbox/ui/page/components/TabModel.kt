/*
 * Describes one tab as immutable data: its id, localizable title, and two flags.
 */
package com.jetbrains.toolbox.ui.page.components

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * New tabs default to enabled with no notification.
 */
data class TabModel(
    val id: String,
    val title: LocalizableString,
    val enabled: Boolean = true,
    val notification: Boolean = false
)
