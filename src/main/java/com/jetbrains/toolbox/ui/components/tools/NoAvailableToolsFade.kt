/*
 * Shows NoAvailableToolsWarning inside an AnimatedVisibilityScope, passing the connection flag
 * through unchanged.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
fun AnimatedVisibilityScope.NoAvailableToolsFade(connectedToTbe: Boolean) {
    NoAvailableToolsWarning(connectedToTbe)
}
