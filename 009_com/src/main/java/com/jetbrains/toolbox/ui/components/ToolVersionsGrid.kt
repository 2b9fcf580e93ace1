/*
 * Renders a column of grid rows, one per version in the tool's version list, each paired with any
 * matching local install from the application manager state. Rows report their action button's
 * pixel width by button id, and the largest width seen is fed back to the rows so their buttons
 * line up.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalApplicationManager

/**
 * Lays out one grid item per available version of [tool], giving all action buttons
 * the same width.
 */
@Composable
fun ToolVersionsGrid(
  tool: ApplicationManagerModelRemoteEntryModel,
  onItemInstall: ((RemoteFeedItem, FusEnums.UIGenerator) -> Unit)? = { _, _ -> },
) {
  val applicationManager = LocalApplicationManager.current
  // Pixel widths are divided by this factor to get dp, e.g. 240 px at density 2.0 becomes 120.dp.
  val density = LocalDensity.current.density
  // Collecting the state as Compose state re-runs matchLocalEntry whenever the manager state
  // changes.
  val state by applicationManager.state.collectAsState()

  // Measured action widths per button id
  val mapOfActionWidths = remember { mutableMapOf<String, Dp>() }

  // Starts Unspecified until a button is measured, then holds the largest width recorded across
  // button ids.
  var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

  Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    tool.versions.forEach { availableVersion ->
      val matchedInstalledTool = state.matchLocalEntry(tool, availableVersion.build)

      // The install callback is bound to this row's version, so the caller learns which version
      // was picked; a null onItemInstall makes it do nothing.
      GridItem(
        availableVersion = availableVersion,
        remoteEntryModel = tool,
        installedModel = matchedInstalledTool,
        actionWidth = actionWidth,
        onActionSizeChanged = { size, buttonId ->
          mapOfActionWidths[buttonId] = (size.width / density).dp
          actionWidth = mapOfActionWidths.values.maxOf { it }
        },
        onItemInstall = { generator -> onItemInstall?.invoke(availableVersion, generator) }
      )
    }
  }
}
