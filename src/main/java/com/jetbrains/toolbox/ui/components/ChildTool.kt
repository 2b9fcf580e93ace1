/*
 * Renders an installed child tool as a small clickable item with its icon and title. The public
 * overload reads the title and icon from the view state and passes them to a private overload.
 * That overload holds an opening flag, which the click handler sets before calling onLaunch so the
 * title can show "opening…".
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.time.Duration

@Composable
fun ChildTool(tool: InstalledToolViewState.ChildTool, onLaunch: () -> Unit, modifier: Modifier = Modifier) {
    // Only the title and icon come from the view state, so isEnabled and the opening duration keep
    // their defaults.
    ChildTool(tool.title, tool.icon, onLaunch = onLaunch, modifier = modifier)
}

@Composable
private fun ChildTool(
    title: String,
    icon: Image?,
    isEnabled: Boolean = true,
    onLaunch: () -> Unit,
    modifier: Modifier,
    openingStateDuration: Duration = RESETTABLE_STATE_TIMEOUT
) {
    // The flag starts as false and uses openingStateDuration as its timeout. While it is true, the
    // title shows the translated "opening…" description.
    var openingState by rememberResettableState(false, openingStateDuration)

    SmallItem(
        title = {
            val i18n = LocalI18n.current
            ItemTitle(title = title, description = if (openingState) i18n.tr("opening…") else null)
        },
        modifier = modifier,
        icon = {
            Box(modifier = Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
                // This call is fully qualified because the imported name Image already refers to
                // the platform image type of icon. The icon is sized by SmallItem's lambda
                // argument and drawn black and white when disabled.
                org.jetbrains.crystal.Image(
                    image = icon,
                    contentDescription = "$title icon",
                    modifier = Modifier.size(it),
                    colorFilter = if (!isEnabled) ColorFilter.blackAndWhite() else null
                )
            }
        },
        onClick = {
            openingState = true
            onLaunch()
        },
    )
}
