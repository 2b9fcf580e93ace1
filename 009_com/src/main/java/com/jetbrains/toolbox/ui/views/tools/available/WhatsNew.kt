/*
 * Two composable screens show a tool build's release notes under an install footer. The first
 * reads the application manager state from composition locals, finds the remote tool by
 * application type and works out on its own whether the build is installed or installing. The
 * second takes all its data from a view model's state flow and hands install and cancel off to
 * that view model. Both log a whatsNew install counter on click and hide the back button once the
 * build counts as installed.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

@Composable
fun WhatsNew(toolVersion: ApplicationManagerModelRemoteFeedItem, applicationId: ApplicationType) {
  val applicationManager = LocalApplicationManager.current
  val statisticsManager = LocalStatisticsManager.current

  val applicationManagerModel by applicationManager.state.collectAsState()

  // first throws NoSuchElementException if no remote entry has this application type.
  val tool = applicationManagerModel.remote.first { it.feedItem.applicationType == applicationId }

  val installingTool = applicationManagerModel.matchLocalEntry(tool, toolVersion.build)
  val progress = installingTool?.progress
  // Keyed on progress and installed-build count, so the flag is recomputed when an install starts
  // or ends; a non-null progress means still installing, giving false even if the build is listed.
  val alreadyInstalled by remember(progress, tool.installedBuilds.size) {
    mutableStateOf(progress == null && tool.installedBuilds.contains(toolVersion.build))
  }

  View(
    title = ViewTitle(
      trl("What's New in {{appName}}",
        "appName" to toolVersion.nameAndVersion)
    ),
    showBackButton = !alreadyInstalled,
    footer = {
      ToolInstallFooter(
        applicationModelItem = tool,
        installedApplication = toolVersion,
        showManage = false,
        onInstallClicked = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.INSTALL
            generator = FusEnums.UIGenerator.MOUSE
            withTool(toolVersion)
          }
        }
      )
    },
    content = {
      toolVersion.whatsNew?.let {
        // Fully qualified so the call reaches the shared component instead of one of this file's
        // own WhatsNew overloads.
        com.jetbrains.toolbox.ui.components.WhatsNew(it)
      }
    }
  )
}

@Composable
fun WhatsNew(viewModel: WhatsNewInAvailableToolViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val viewState by viewModel.state.collectAsState()

  View(
    title = ViewTitle(
      trl("What's New in {{appName}}",
        "appName" to viewState.toolName)
    ),
    showBackButton = !viewState.isInstalled,
    footer = {
      ToolInstallFooter(
        channelState = viewState.channelState,
        alreadyInstalled = viewState.isInstalled,
        onInstallClicked = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.INSTALL
            generator = FusEnums.UIGenerator.MOUSE
            // Tool and build come from the view state's distribution id, not from a feed item via
            // withTool.
            tool = viewState.distributionId.toolId
            build = viewState.distributionId.buildNumber
          }
          viewModel.install()
        },
        onCancelClicked = {
          viewState.channelId?.let { viewModel.cancelInstallation(it) }
        }
      )
    },
    content = {
      viewState.whatsNew?.let {
        com.jetbrains.toolbox.ui.components.WhatsNew(it)
      }
    }
  )
}
