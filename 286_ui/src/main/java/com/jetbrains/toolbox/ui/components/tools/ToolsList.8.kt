/*
 * Supplies pieces for a tool list: two composables that draw a top-aligned row, with a leading
 * spacer, holding either a tool count or a new-tools icon with a tooltip, and two helpers that
 * fill usage-event fields. The helpers only assign values and send nothing.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.plugins.fusId
import com.jetbrains.toolbox.platform.tools.ToolId
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.HSpacer

@Composable
private fun AnimatedVisibilityScope.IndicateCurrentToolCountContent(count: Int) = Row(verticalAlignment = Alignment.Top) {
  HSpacer(0.75.unit)
  // The count is shown as plain decimal text, so 3 renders as "3".
  Text(
    text = "$count"
  )
}


@Composable
private fun AnimatedVisibilityScope.IndicateNewToolsContent(i18n: I18n) = Row(verticalAlignment = Alignment.Top) {
  HSpacer(
    spaceInDp = 1.unit
  )
  TooltipArea(
    tooltip = i18n.tr("New tools launched"),
  ) {
    ToolsIcons.NewTools()
  }
}

private fun setToolUsageAction(
  generator: FusEnums.UIGenerator,
  type: FusEnums.ToolType,
  windowId: String,
  it: FusFieldDescriptions.UITabAction,
) {
  // The action is always LAUNCH, whatever the caller passes; only generator, type and window id
  // vary.
  it.action = FusEnums.UIAction.LAUNCH
  it.generator = generator
  it.type = type
  it.windowId = windowId
}

private fun FusFieldDescriptions.RemoteDevEnvironmentAndToolEvent.setRemoteToolEvent(
  remoteEnvId: DevEnvironmentId,
  product: ToolId,
  build: BuildNumber,
) {
  // The plugin id comes from the environment's provider id through fusId, while the environment id
  // is copied unchanged.
  pluginId = remoteEnvId.providerId.fusId
  environmentId = remoteEnvId.environmentId
  this.product = product
  this.build = build
}
