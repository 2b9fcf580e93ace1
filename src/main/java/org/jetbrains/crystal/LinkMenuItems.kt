package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

/**
 * The context menu items offered for a link's url; none unless the window's setup provides them.
 */
val LocalLinkMenuItems = compositionLocalOf<@Composable (String) -> List<MenuItem>> { { emptyList() } }
