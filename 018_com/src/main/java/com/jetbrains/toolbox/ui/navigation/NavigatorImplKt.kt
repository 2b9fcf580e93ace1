/*
 * Composables read the Navigator from this composition local; reading it with none provided
 * throws.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.compositionLocalOf

val LocalNavigator = compositionLocalOf<Navigator> { error("Navigator not set") }
