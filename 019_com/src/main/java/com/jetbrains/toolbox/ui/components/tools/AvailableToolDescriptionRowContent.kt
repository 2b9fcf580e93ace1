/*
 * Renders the trailing part of an available tool's description row: an install button inside a
 * tooltip, then, for local tools only, a menu that offers unmanaged installation. The button comes
 * from InstallButtonContent, which gets the same i18n, tool state, statistics and install callback
 * passed in here. Enterprise settings are read from settingsDelegate on every run of invoke.
 * contextMenuExpandedState is handed to the menu, so its open state lives outside this class and
 * survives recomposition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import org.jetbrains.crystal.TooltipArea

internal class AvailableToolDescriptionRowContent(
  private val i18n: I18n,
  private val availableTool: AvailableToolViewState,
  private val isRemote: Boolean,
  private val contextMenuExpandedState: MutableState<Boolean>,
  private val onInstallUnmanagedRequest: () -> Unit,
  private val statistics: StatisticsManager,
  private val onInstallRequest: () -> Unit,
  private val settingsDelegate: State<EnterpriseToolboxSettings?>
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    Row: RowScope,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C799@30846L764,792@30581L1029:Tool.kt#qrpxgj")
    // When the composer decides this call need not run, it skips to the end of its group and
    // returns, so neither the tooltip nor the menu is emitted again.
    if (!composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -1703038203,
        changed,
        -1,
        "com.jetbrains.toolbox.ui.components.tools.AvailableToolDescription.<anonymous>.<anonymous> (Tool.kt:792)"
      )
    }

    // The tooltip text fills in the tool name, the stable version and the current value of the
    // latest build number, and the tooltip is given a delay of zero milliseconds.
    TooltipArea(
      tooltip = i18n.tr(
        "Install {{toolName}} {{version}} ({{build}})",
        "toolName" to availableTool.name,
        "version" to availableTool.stableVersionName,
        "build" to availableTool.latestBuildNumber.value
      ),
      modifier = null,
      delayMillis = 0,
      tooltipPlacement = null,
      offset = null,
      content = rememberComposableLambda(
        -57263195,
        true,
        InstallButtonContent(
          i18n, availableTool, statistics, onInstallRequest
        ),
        composer,
        54
      ),
      composer,
      196608,
      30
    )

    // Unmanaged installation is offered only for local tools and only when enterprise settings allow it
    val canInstallUnmanaged: Boolean = settingsDelegate.value
      ?.allowUnmanagedIdeInstallation
      ?.value as Boolean? ?: false
    // A null settings object and a null flag both give false, so in either case the menu stays
    // hidden, even for a local tool.
    if (canInstallUnmanaged && !isRemote) {
      composer.startReplaceGroup(1238677829)
      sourceInformation(composer, "822@31701L198")

      InstallUnmanagedToolMenu(
        availableTool = availableTool,
        contextMenuExpandedState = contextMenuExpandedState,
        onInstallUnmanagedRequest = onInstallUnmanagedRequest,
        composer,
        0
      )
      composer.endReplaceGroup()
    } else {
      // This empty group has its own key, which keeps the group structure matched in both branches
      // and lets the composer tell the hidden case from the shown one when the flag or isRemote
      // changes.
      composer.startReplaceGroup(1207232669)
      composer.endReplaceGroup()
    }

    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

}
