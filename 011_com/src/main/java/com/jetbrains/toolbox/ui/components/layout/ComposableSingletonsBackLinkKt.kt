/*
 * Keeps one shared composable lambda that renders a BackLink labelled with the current navigator's
 * backLabel and navigates back through that navigator when clicked.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

object `ComposableSingletons$BackLinkKt` {
    internal val lambda_1: @Composable () -> Unit =
        @Composable { ->
            val navigator = LocalNavigator.current
            BackLink(navigator.backLabel) { uiGenerator ->
                navigator.back(uiGenerator = uiGenerator)
            }
        }
}
