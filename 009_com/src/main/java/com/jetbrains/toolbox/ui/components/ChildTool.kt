/*
 * Renders a child of an installed tool as a small clickable item that launches it and briefly
 * shows an "opening…" subtitle. The public overload unpacks the view state into title and icon and
 * passes them to a private overload. The private overload holds a resettable flag that is set on
 * click and cleared after a timeout.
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
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT
import org.jetbrains.crystal.animations.rememberResettableState

@Composable
fun ChildTool(tool: InstalledToolViewState.ChildTool, onLaunch: () -> Unit, modifier: Modifier = Modifier) {
  // Only title, icon, callback and modifier are passed, so openingStateDuration keeps its default
  // RESETTABLE_STATE_TIMEOUT.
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
  onLaunch: () -> Unit,
  modifier: Modifier = Modifier,
  openingStateDuration: Long = RESETTABLE_STATE_TIMEOUT,
) {
  // Shows the "opening…" subtitle after a launch, reset once the duration has passed
  var openingState by rememberResettableState(false, clearDuration = openingStateDuration)

  // The click handler sets the flag before calling onLaunch, so the subtitle switches on at the
  // moment of the click.
  SmallItem(
    title = {
      val i18n = LocalI18n.current
      ItemTitle(title, subtitle = if (openingState) i18n.tr("opening…") else null)
    },
    modifier = modifier,
    onClick = {
      openingState = true
      onLaunch()
    },
    leadingContent = {
      Box(Modifier.width(ItemSize.L.iconSize), contentAlignment = Alignment.CenterEnd) {
        // The Box fixes the slot width to the large item icon size and right-aligns the image,
        // while the image itself takes the size passed in as it.
        ImageFromDataUrl(icon, title + " icon", Modifier.size(it))
      }
    },
  )
}
