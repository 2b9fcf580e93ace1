/*
 * Padding values for the main window's sidebar and page areas, all from one base unit.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.PaddingValues
import org.jetbrains.crystal.geometry.unit

private val MainWindowPadding = 0.75.unit

/**
 * The sidebar leaves its top and end unpadded.
 */
internal val MainWindowSidebarPadding = PaddingValues(start = MainWindowPadding, bottom = MainWindowPadding)

// No top padding on the page area
internal val MainWindowPagePadding = PaddingValues(start = MainWindowPadding, end = MainWindowPadding, bottom = MainWindowPadding)
