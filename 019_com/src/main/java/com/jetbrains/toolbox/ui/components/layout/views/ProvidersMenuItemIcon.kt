/*
 * Draws a menu item's icon from a captured image key as a composable lambda, at a fixed size of 2
 * units.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

internal class ProvidersMenuItemIcon(private val icon: ImageKey) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        Icon(icon, null, 2.unit, null, 0L, 0.0f, null, composer, 0, 122)
    }
}
