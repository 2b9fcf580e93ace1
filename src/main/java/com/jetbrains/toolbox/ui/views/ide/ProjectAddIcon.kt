/*
 * Draws the generic Add image as an icon at the caller-given size.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

@Composable
internal fun ProjectAddIcon(size: Dp) {
    Icon(GenericImageKeys.Add, null, size)
}
