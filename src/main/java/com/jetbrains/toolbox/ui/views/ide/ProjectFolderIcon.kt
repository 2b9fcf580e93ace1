/*
 * Draws the generic Folder image as an icon at whatever size the caller passes in.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

@Composable
internal fun ProjectFolderIcon(size: Dp) {
    Icon(GenericImageKeys.Folder, null, size)
}
