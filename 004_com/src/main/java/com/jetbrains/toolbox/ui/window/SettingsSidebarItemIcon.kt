/*
 * Renders the settings sidebar icon by converting the generic settings image to a UI image and
 * drawing it at the given size.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.uiImage

@Composable
internal fun SettingsSidebarItemIcon(size: Dp) = SidebarItemIcon(GenericImageKeys.settings.uiImage, size)
