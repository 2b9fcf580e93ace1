/*
 * Stores three reusable composable lambdas: two run inside an AnimatedVisibilityScope to show
 * either a loading message or a failure warning for the tools list, and the third draws a new
 * indicator.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.NewIndicator

object `ComposableSingletons$ToolsListKt` {
    internal val `lambda$1341569425`: @Composable AnimatedVisibilityScope.() -> Unit = {
        ToolsLoadingMessage()
    }

    internal val `lambda$_1406099576`: @Composable AnimatedVisibilityScope.() -> Unit = {
        AvailableToolsFailedWarning()
    }

    internal val `lambda$1221824842`: @Composable () -> Unit = {
        NewIndicator()
    }
}
