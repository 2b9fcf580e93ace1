/*
 * Draws the generic Vcs image as an icon at the size the caller passes.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

@Composable
internal fun ProjectVcsIcon(size: Dp) {
    Icon(GenericImageKeys.Vcs, null, size)
}
