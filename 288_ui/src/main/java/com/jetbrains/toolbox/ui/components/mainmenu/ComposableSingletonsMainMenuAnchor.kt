/*
 * Holds one shared composable lambda that only renders MainMenuAnchorIcon.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$MainMenuAnchorKt` {
    internal val `lambda$112358120`: @Composable () -> Unit = {
        MainMenuAnchorIcon()
    }
}
