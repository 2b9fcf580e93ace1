/*
 * Holds one shared composable lambda that draws the main menu anchor icon.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable

public object `ComposableSingletons$MainMenuOldKt` {
    internal val anchorIcon: @Composable() () -> Unit = {
        MainMenuAnchorIcon()
    }
}
