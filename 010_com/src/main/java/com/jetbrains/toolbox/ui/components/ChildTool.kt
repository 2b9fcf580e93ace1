/*
 * Renders one child tool as a small clickable item with a title and an icon. The public overload
 * pulls the title and icon from the view state and passes them to the private overload. A click
 * sets a remembered flag, which adds a translated "opening…" label next to the title, and then
 * runs onLaunch. The icon sits right-aligned in a box as wide as a large item's icon, and is drawn
 * black-and-white when the item is disabled.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState

@Composable
fun ChildTool(
    tool: InstalledToolViewState.ChildTool,
    onLaunch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isEnabled and openingStateDuration are left at their defaults, so this path never greys the
    // icon.
    ChildTool(
        title = tool.title,
        icon = tool.icon,
        onLaunch = onLaunch,
        modifier = modifier
    )
}

@Composable
private fun ChildTool(
    title: String,
    icon: DataUrl?,
    isEnabled: Boolean = true,
    onLaunch: () -> Unit,
    modifier: Modifier,
    openingStateDuration: Long = RESETTABLE_STATE_TIMEOUT
) {
    // Starts false, and openingStateDuration is passed as its duration.
    val openingState = rememberResettableState(false, openingStateDuration)

    SmallItem(
        title = {
            val i18n = LocalI18n.current
            ItemTitle(title, openingIndicator = if (openingState.value) i18n.tr("opening\u2026") else null)
        },
        modifier = modifier,
        // Show the "opening…" indicator until the resettable state times out
        onClick = remember(onLaunch, openingState) {
            {
                // The flag is set before onLaunch runs, so the label is requested even if
                // launching blocks or throws.
                openingState.value = true
                onLaunch()
            }
        },
        icon = { iconSize ->
            Box(
                modifier = Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd
            ) {
                // The fixed box width keeps every icon in the same right-aligned column, whatever
                // iconSize SmallItem supplies.
                ImageFromDataUrl(
                    icon, title + " icon", modifier = Modifier.size(iconSize),
                    colorFilter = if (!isEnabled) ColorFilter.blackAndWhite() else null
                )
            }
        }
    )
}
