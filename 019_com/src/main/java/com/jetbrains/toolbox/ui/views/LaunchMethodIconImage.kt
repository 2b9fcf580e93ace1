/*
 * Draws a launch method's icon as a square image two units wide, described by the launch method's
 * name.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

/**
 * The icon shown for a launch method.
 */
internal class LaunchMethodIconImage(private val icon: Image, private val launchMethod: LaunchMethodViewState) {
    @Composable
    operator fun invoke() {
        // It may only run inside a composable, as in LaunchMethodTooltipContent's tooltip area.
        Image(
            imageRef = icon,
            description = launchMethod.name,
            modifier = Modifier.size(2.unit)
        )
    }
}
