/*
 * Provides a composition local that reads false unless an ancestor provides a value.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.staticCompositionLocalOf

val LocalBoldSectionHeader = staticCompositionLocalOf { false }
