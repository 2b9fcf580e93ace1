/*
 * Wraps an ImageVector so that calling an instance draws it as a crystal Icon with 3 units of
 * padding and a size of 4 units.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

class IconsRowIconLambda(private val androidImageVector: ImageVector) {
    @Composable
    operator fun invoke() {
        Icon(androidImageVector, padding = 3.unit, size = 4.unit)
    }
}
