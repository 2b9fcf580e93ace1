/*
 * Builds parts of the available-tools page: a tool card's description and install controls, a
 * modifier that fires a callback once an element is half visible in the window, and subscription
 * card helpers. AvailableToolContent places the description above a spaced row that
 * AvailableToolRow fills with the install button, an optional unmanaged-install menu and an
 * optional entitlement caption. openSubscription logs a usage event and then navigates to the
 * subscription screen.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedRow

// This excerpt holds part of the file-level composables of the available tools page:
// the tool card's install row and content, the reveal-when-visible modifier, and
// the subscription card helpers. Members used here but declared in other parts:
//   @Composable private fun InstallUnmanagedMenu(toolName: String, onInstallUnmanaged: () -> Unit)
//   @Composable private fun BoxScope.SubscriptionHoverBackground(subscriptionId: String, active: Boolean)

@Composable
private fun RowScope.AvailableToolRow(
  tool: AvailableTool,
  release: AvailableRelease?,
  i18n: I18n,
  unmanagedAllowed: Boolean,
  onInstallUnmanaged: (() -> Unit)?,
  entitlement: String? = null,
  onInstall: () -> Unit,
) {
  // The full tooltip needs a release. With no release, or when the full string's translation is
  // null, it falls back to "Install {{name}}". The version uses marketingVersion when set,
  // otherwise the build number, so it can show the build twice, as in "231.1 (231.1)".
  val installTooltip = release?.let {
    val versionLabel = it.marketingVersion ?: it.buildNumber.value
    i18n.tr(
      "Install {{name}} {{version}} ({{build}})",
      "name" to tool.name,
      "version" to versionLabel,
      "build" to it.buildNumber.value,
    ) ?: i18n.tr("Install {{name}}", "name" to tool.name)
  } ?: i18n.tr("Install {{name}}", "name" to tool.name)
  TooltipArea(tooltip = installTooltip) {
    SecondaryButton(onClick = onInstall, modifier = Modifier.tooltipSource()) {
      Text(text = i18n.tr("Install"))
    }
  }
  // The menu needs both the flag and a non-null callback; either one missing hides it.
  if (unmanagedAllowed) {
    onInstallUnmanaged?.let { InstallUnmanagedMenu(tool.name, it) }
  }
  entitlement?.let { ToolCardCaption(text = it) }
}

@Composable
private fun ColumnScope.AvailableToolContent(
  tool: AvailableTool,
  release: AvailableRelease?,
  i18n: I18n,
  unmanagedAllowed: Boolean,
  onInstallUnmanaged: (() -> Unit)?,
  entitlement: String? = null,
  onInstall: () -> Unit,
) {
  // Filling the height with SpaceBetween pins the caption to the top and the install row to the
  // bottom, so rows line up across cards of one height.
  Column(
    modifier = Modifier.fillMaxHeight(),
    verticalArrangement = Arrangement.SpaceBetween,
    horizontalAlignment = Alignment.Start,
  ) {
    // A missing description still renders an empty caption, so the install row keeps its place.
    ToolCardCaption(text = tool.description ?: "")
    SpacedRow(
      spaceBy = 1.unit,
      modifier = Modifier.padding(top = 1.25.unit),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      AvailableToolRow(tool, release, i18n, unmanagedAllowed, onInstallUnmanaged, entitlement, onInstall)
    }
  }
}

private fun Modifier.revealWhenVisible(onRevealed: () -> Unit): Modifier =
  composed {
    // The flag is remembered apart from the callback, so replacing onRevealed does not reset it
    // and the callback fires at most once while this state lives.
    val revealed = remember { mutableStateOf(false) }
    val report = remember(onRevealed) {
      { coordinates: LayoutCoordinates ->
        if (!revealed.value) {
          val height = coordinates.size.height
          // Zero-height layouts are skipped; otherwise a visible height of 0 would pass the
          // half-height check.
          if (height > 0) {
            // Example: a 200 px element whose window bounds are 100 px tall counts as revealed,
            // since 100 >= 100; at 99 px it does not.
            val bounds = coordinates.boundsInWindow()
            // Counts as revealed once at least half of the element is inside the window.
            if (bounds.height >= height / 2f) {
              revealed.value = true
              onRevealed()
            }
          }
        }
      }
    }
    this.onGloballyPositioned(report)
  }

private fun openSubscription(
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  subscriptionId: String,
  windowId: String,
) {
  // The open event is logged before navigation, with the subscription and window it came from.
  statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    subscription = SubscriptionId(subscriptionId)
    this.windowId = windowId
  }
  navigator.navigate(Screen.Subscription(SubscriptionId(subscriptionId)))
}

@Composable
private fun BoxScope.SubscriptionCardBackground(subscriptionId: String, active: Boolean) {
  SubscriptionHoverBackground(subscriptionId, active)
}

@Composable
private fun ColumnScope.SubscriptionCardContent(description: String) {
  ToolCardCaption(text = description, maxLines = 3)
}
