/*
 * Renders a primary, translated "Update" button inside a tooltip area, with one overload for a
 * remote feed item and one for an installed tool's update entry. The feed-item overload records
 * the latest pointer position while the pointer moves over the area and uses it to lift the
 * tooltip above the cursor. The other overload keeps the tooltip area's default placement.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.versionAndBuild
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Tooltip

@Composable
fun DefaultUpdateTooltip(feedItem: RemoteFeedItem) {
    Tooltip(feedItem.versionAndBuild)
}

@Composable
fun UpdateButton(
    feedItem: RemoteFeedItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = { DefaultUpdateTooltip(feedItem) }
) {
    // Kept across recompositions; it starts at zero, so before any move event the tooltip gets no
    // vertical offset.
    val point = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current
    TooltipArea(
        tooltip = tooltip,
        // Place the tooltip above the cursor, scaled by the last pointer position
        modifier = Modifier.onPointerEvent(PointerEventType.Move) {
            point.value = it.changes.last().position
        },
        tooltipPlacement =
        TooltipPlacement.CursorPoint(
            offset = DpOffset(0.dp, (point.value.y / density * -1.2).toFloat().dp),
            alignment = Alignment.TopEnd
        )
    ) {
        Button(
            text = i18n.tr("Update"),
            onClick = onClick,
            modifier = modifier,
            primary = true
        )
    }
}

@Composable
fun UpdateButton(
    updateItem: InstalledToolViewState.UpdateItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: @Composable () -> Unit = { Tooltip(updateItem.displayName) }
) {
    val i18n = LocalI18n.current
    // No placement is passed here, so the tooltip area uses its own default.
    TooltipArea(
        tooltip = tooltip,
    ) {
        Button(
            text = i18n.tr("Update"),
            onClick = onClick,
            modifier = modifier,
            primary = true
        )
    }
}
