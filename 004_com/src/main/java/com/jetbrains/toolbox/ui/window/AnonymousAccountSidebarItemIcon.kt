package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

/**
 * Generic user icon shown for the anonymous account sidebar item.
 */
@Composable
internal fun AnonymousAccountSidebarItemIcon(size: Dp) = Icon(GenericImageKeys.user, size = size)
