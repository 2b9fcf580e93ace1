/*
 * Renders a vertical list of tool versions, one block per version, showing the version name,
 * release date, an Install button or Installed label and an overflow menu, plus a status line,
 * cancel link and progress bar while an action is running. ToolVersionsGrid binds each version
 * into its own callbacks, GridItem chooses its layout from whether the version is idle and
 * installed, and GridMenu builds the overflow entries. Install and cancel clicks are passed upward
 * tagged with the MOUSE generator, and menu entries log a usage counter before acting.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator.MOUSE
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HOVER_BACKGROUND
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

/**
 * Provides full content alpha to every item, so its text is not dimmed by an alpha set further
 * out.
 */
@Composable
fun ToolVersionsGrid(toolVersions: List<ToolVersionUiState>,
  onItemCancel: (ToolVersionUiState, UIGenerator) -> Unit,
  onItemInstall: (ToolVersionUiState, UIGenerator) -> Unit
) = CompositionLocalProvider(LocalContentAlpha provides 1f) {
  Column(Modifier.fillMaxSize()) {
    // Each pair of lambdas captures its own toolVersion, so GridItem reports only the UIGenerator
    // and the caller still learns which version was clicked.
    toolVersions.forEach { toolVersion ->
      GridItem(
        toolVersion = toolVersion,
        onItemCancel = { uiGenerator -> onItemCancel(toolVersion, uiGenerator) },
        onItemInstall = { uiGenerator -> onItemInstall(toolVersion, uiGenerator) }
      )
    }
  }
}

@Composable
private fun GridItem(toolVersion: ToolVersionUiState,
  onItemCancel: (UIGenerator) -> Unit = { _ -> },
  onItemInstall: (UIGenerator) -> Unit = { _ -> }
) = with(toolVersion) {
  val i18n = LocalI18n.current
  val isIdle = isIdle()
  // Being installed only counts while idle, so a version with a running action never shows the
  // Installed label, even when isInstalled() returns true.
  val alreadyInstalled = isIdle && isInstalled()
  // Hover state is remembered per item and only switches the background colour.
  var hovered by remember { mutableStateOf(false) }
  Column(modifier = Modifier
    .hoverable(
      onEnter = { hovered = true },
      onExit = { hovered = false }
    )
    .background(if (hovered) HOVER_BACKGROUND.current else Color.Transparent)
    .fillMaxWidth()) {
    Spacer(modifier = Modifier.height(13.dp))
    Row(modifier = Modifier
      .defaultMinSize(minHeight = 3.unit)
      .padding(horizontal = APP_HORIZONTAL_PADDING)
      .fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically) {
      Text(toolVersion.versionName,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.alignByBaseline().padding(end = 0.25.unit).weight(1f),
      )
      // The release date is shown only while idle; during an action the row holds just the name,
      // the button area and the menu.
      if (isIdle) {
        toolVersion.released?.let {
          SecondaryText(trd(i18n, it), modifier = Modifier.alignByBaseline().width(12.unit),
            style = MaterialTheme.typography.body2)
        }
      }
      AlignableByBaseline {
        Box(contentAlignment = Alignment.Center) {
          // The Install button stays in the layout even when disabled, drawn at alpha 0, so the
          // Box keeps its size and the Installed label is centred in the same space without the
          // row shifting; the test tag is attached only when the button is enabled.
          val isEnabled = isIdle && !alreadyInstalled
          Button(i18n.tr("Install"),
            modifier = if (isEnabled) Modifier.alpha(1f).testTag("button ${buildNumber.toString()}") else Modifier.alpha(0f),
            enabled = isEnabled,
            onClick = { onItemInstall(MOUSE) })
          if (alreadyInstalled) {
            SecondaryText(i18n.trc("Label indicating the version is already installed", "Installed"),
              style = MaterialTheme.typography.body2)
          }
        }
        Spacer(modifier = Modifier.width(0.25.unit))
        // The menu gets the same install callback, so "Install one more instance" goes through the
        // same path as the Install button.
        GridMenu(toolVersion, onItemInstall)
      }
    }
    Spacer(Modifier.height(0.5.dp))
    Row(
      modifier = Modifier.defaultMinSize(minHeight = 2.unit)
        .padding(horizontal = APP_HORIZONTAL_PADDING)
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        // An idle version shows its build number; otherwise the status text takes the remaining
        // width (weight 1) and is cut to one ellipsized line, leaving room for the Cancel link.
        if (isIdle) {
          SecondaryText(buildNumber)
        } else {
          status?.let {
            SecondaryText(it.collectAsState().value, modifier = Modifier.padding(end = 0.5.unit).weight(1f),
              overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
          actionProgress?.let {
            // Collecting the progress state recomposes the link whenever cancelability changes.
            val progressState by it.state.collectAsState()
            // The link is enabled only while the action is cancelable and not yet cancelled, so
            // once a cancel starts, further clicks are blocked; a click first cancels with a
            // localized message, then notifies the caller.
            LinkButton(i18n.tr("Cancel"), onClick = {
              it.cancel(trl("Cancelling\u2026"))
              onItemCancel(MOUSE)
            }, enabled = progressState.isCancelable() && !progressState.isCanceled())
          }
        }
      }
    }
    // The idle spacer has the same 2-unit height as the progress row, so an item keeps its height
    // when it switches between idle and busy.
    if (isIdle) {
      Spacer(Modifier.height(2.unit))
    } else {
      Row(
        modifier = Modifier
          .height(2.unit)
          .padding(horizontal = APP_HORIZONTAL_PADDING)
          .fillMaxWidth()
      ) {
        RenderProgress(actionProgress, modifier = Modifier
          .padding(top = 0.5.unit)
          .height(3.dp)
          .clip(RoundedCornerShape(1.5.dp))
          .fillMaxWidth())
      }
    }
  }
}

@Composable
private fun GridMenu(toolVersion: ToolVersionUiState, onItemInstall: (UIGenerator) -> Unit) {
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // The entries are rebuilt on every composition from the version's current state.
  val itemList = mutableListOf<MenuItem>()

  val remoteDevId = LocalRemoteEnvironmentId.current

  with(toolVersion) {
    // The What's new entry exists only when whatsNew is non-null; clicking it logs the open action
    // with source TOOL_VERSIONS, then navigates to that tool's what's-new screen for the current
    // remote environment.
    if (whatsNew != null) {
      itemList.add(MenuItem(i18n.tr("What's new"), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
          action = FusEnums.UIAction.OPEN
          generator = MOUSE
          source = FusEnums.UISource.TOOL_VERSIONS
          tool = toolVersion.toolId
          build = toolVersion.buildNumber
        }
        navigator.navigate(
          Screen.WhatsNewInAvailableTool(distributionId, toolName, remoteDevId)
        )
      }))
    }
    // This check is not gated on idle, unlike alreadyInstalled in GridItem, so the entry can
    // appear while an action is running.
    if (isInstalled()) {
      itemList.add(MenuItem(i18n.tr("Install one more instance"), onClick = {
        val distributionId = toolVersion.distributionId
        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
          action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
          generator = MOUSE
          tool = distributionId.toolId
          build = distributionId.buildNumber
          source = FusEnums.UISource.OTHER_VERSIONS
        }
        onItemInstall(MOUSE)
      }))
    }
  }

  // With no entries the menu is disabled and MoreIcon gets a null label instead of "Actions".
  val isEnabled = itemList.isNotEmpty()
  Menu(
    itemList,
    enabled = isEnabled,
    modifier = Modifier.testTag("Tool version dropdown"),
    indication = MoreIconHoverIndication()
  ) {
    MoreIcon(if (isEnabled) i18n.tr("Actions") else null)
  }
}
