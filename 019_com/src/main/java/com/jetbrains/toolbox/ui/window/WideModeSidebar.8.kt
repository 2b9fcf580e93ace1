/*
 * Sidebar tooltips and the sidebar toggle button. SidebarItemTooltip reads the mode from
 * LocalSidebarModeSpec and, in compact mode, wraps TooltipArea in
 * withCompactSidebarItemTooltipStyle, which overrides LocalTooltipStyle only for its content.
 * WideModeSidebarButton derives the expanded state from the sidebar state entity and uses it for
 * both the translated tooltip text and SidebarButton.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.SidebarButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * Readers with no provider above them get a spec built from SidebarMode.default.
 */
internal val LocalSidebarModeSpec: ProvidableCompositionLocal<SidebarModeSpec> =
  compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

private val CompactSidebarItemTooltipCornerRadius = 1.unit
private val CompactSidebarItemTooltipMinHeight = 4.unit
/**
 * Places compact tooltips against the item's rectangle, unlike the toggle button's cursor-based
 * placement.
 */
private val CompactSidebarItemTooltipPlacement = TooltipPlacement.ComponentRect(
  anchor = Alignment.CenterEnd,
  alignment = Alignment.CenterEnd,
)

@Composable
private fun SidebarItemTooltip(text: String, anchor: @Composable () -> Unit) {
  val modeSpec = LocalSidebarModeSpec.current
  // Nothing is shown for items while the sidebar is hidden.
  if (modeSpec.mode == SidebarMode.Hidden) return

  // Only Compact shrinks the style; Full keeps the inherited tooltip style unchanged.
  withCompactSidebarItemTooltipStyle(modeSpec.mode == SidebarMode.Compact) {
    TooltipArea(text, content = anchor)
  }
}

// Provides a smaller tooltip style for the compact sidebar, or the current style otherwise.
@Composable
internal fun withCompactSidebarItemTooltipStyle(enabled: Boolean = true, content: @Composable () -> Unit) {
  val finalTooltipStyle = if (enabled) {
    // copy keeps every other field of the inherited style.
    LocalTooltipStyle.current.copy(
      cornerRadius = CompactSidebarItemTooltipCornerRadius,
      minHeight = CompactSidebarItemTooltipMinHeight,
      placement = CompactSidebarItemTooltipPlacement,
    )
  } else {
    LocalTooltipStyle.current
  }
  CompositionLocalProvider(LocalTooltipStyle provides finalTooltipStyle, content)
}

@Composable
fun WideModeSidebarButton(modifier: Modifier = Modifier, indication: Indication? = LocalIndication.current, onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val nativeWindowHeaderBridge = LocalNativeWindowHeaderBridge.current
  val sidebarEntity = MainSidebarStateEntity.singleOrNull()
  // Only Full counts as expanded, so Compact and Hidden both give "Expand sidebar"; with no entity
  // the default mode decides.
  val isSidebarExpanded = (sidebarEntity?.mode ?: SidebarMode.default) === SidebarMode.Full
  val contentDescription = if (isSidebarExpanded) i18n.tr("Collapse sidebar") else i18n.tr("Expand sidebar")

  TooltipArea(
    contentDescription,
    modifier = nativeWindowHeaderBridge?.run { interceptPointerEventsLocally(modifier, this) } ?: modifier,
    tooltipPlacement = TooltipPlacement.CursorPoint(
      offset = DpOffset(1.unit, 0.unit),
    ),
  ) {
    SidebarButton(
      isSidebarExpanded,
      indication = indication,
      onClick = onClick,
    )
  }
}
