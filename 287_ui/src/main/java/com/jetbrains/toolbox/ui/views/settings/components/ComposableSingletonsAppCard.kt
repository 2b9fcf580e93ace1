/*
 * Holds one shared composable that draws the app logo at a caller-given Dp, which Modifier.size
 * applies as both width and height.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.AppImages
import org.jetbrains.crystal.Image

internal object `ComposableSingletons$AppCardKt` {
    internal val `lambda$_1735224934`: @Composable (Dp) -> Unit = { size ->
        Image(AppImages.appLogo, modifier = Modifier.size(size))
    }
}
