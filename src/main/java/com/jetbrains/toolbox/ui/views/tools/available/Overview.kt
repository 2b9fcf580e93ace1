/*
 * Renders the page for one available tool as a two-tab switch: an overview tab with an install
 * footer, and a versions tab with a grid. State flows from the tool's view model and its versions
 * view model are collected as Compose state and drive both tabs. User actions log a usage event,
 * then call install or cancel on those view models. The selected tab is indexed by the ordinal of
 * ToolOverviewTabs, so that enum's order must match the order of the tab list.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus.Counters.UI
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolOverview
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState

import kotlinx.coroutines.delay

import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * When selectedTab is not passed in, it defaults to a remembered state that starts on the Overview
 * tab; passing one in lets the caller keep or set the tab.
 */
@Composable
fun Overview(
  toolMeta: AvailableToolMetaViewModel,
  selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
  val fus = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val toolState = toolMeta.state.collectAsState()
  val toolVersionViewModel = toolMeta.toolVersionsViewModel
  val versionsState = toolVersionViewModel.state.collectAsState()
  // Kept apart from the live install state so the footer can outlive a finished install by the
  // delay below; it starts equal to the current install value.
  var lastInstallFooter: ToolInstallViewState? by remember {
    mutableStateOf(toolState.value.install)
  }

  View(
    viewTitle = ViewTitle(toolState.value.toolName.notr()),
    contentPaddings = PaddingValues(),
  ) {
    TabSwitch(
      listOf(
        TabSwitchItemTitleImpl(
          title = i18n.tr("Overview"),
          scrollable = false,
          contentPadding = PaddingValues(),
          content = {
            ToolOverview(
              overview = toolState.value.toolOverview,
              isInstalling = toolState.value.install != null,
              footerContent = lastInstallFooter?.let {
                {
                  // The footer gets lastInstallFooter, while isInstalling reads the live state, so
                  // during the delay the footer still shows the last install. When
                  // lastInstallFooter is null, no footer content is passed at all.
                  ToolInstallFooter(
                    install = it,
                    onInstall = { distributionId, generator ->
                      fus.logger.logVararg(UI.availableTools) {
                        action = UIAction.INSTALL
                        // The this qualifier is needed because the lambda parameter shadows the
                        // builder's generator property.
                        this.generator = generator
                        tool = toolState.value.toolId
                      }
                      toolMeta.install(distributionId)
                    },
                    onCancel = { request, generator ->
                      fus.logger.logVararg(UI.availableTools) {
                        action = UIAction.CANCEL
                        this.generator = generator
                        tool = toolState.value.toolId
                      }
                      toolMeta.cancelInstallation(request)
                    },
                  )
                }
              }
            )
          }
        ),
        TabSwitchItemTitleImpl(
          title = i18n.tr("Versions"),
          contentPadding = PaddingValues(1.unit),
          content = {
            val versionsValueState = versionsState.value

            ToolVersionsGrid(
              toolVersions = versionsValueState.versions,
              isRemote = toolMeta.isRemote,
              onItemCancel = { version, _ ->
                version.channelId?.let(toolVersionViewModel::cancel)
              },
              onItemInstall = { version, generator, isUnmanaged ->
                fus.logger.logVararg(UI.availableTools) {
                  // Unlike the footer events, grid installs also record the source and the build
                  // number. Grid cancels log nothing and are skipped when the version has no
                  // channelId.
                  action = UIAction.INSTALL
                  this.generator = generator
                  tool = version.toolId
                  source = UISource.TOOL_VERSIONS
                  build = version.buildNumber
                }

                toolVersionViewModel.install(version.distributionId, version.toolName, isUnmanaged)
              }
            )
          }
        ),
      ),
      selectedTabIndex = selectedTab.value.ordinal,
      onSwitch = { index, _ ->
        selectedTab.value = ToolOverviewTabs.entries[index]
        fus.logger.logVararg(UI.availableTools) {
          // The event is logged after the selection is updated, so the tab recorded is the newly
          // opened one. Any tab other than Overview is logged as VERSIONS.
          action = UIAction.OPEN
          generator = UIGenerator.MOUSE
          tab = if (selectedTab.value == ToolOverviewTabs.Overview) UITab.OVERVIEW else UITab.VERSIONS
        }
      },
      modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
  }

  // Marks the tool as explored while none of its versions is installed
  LaunchedEffect(versionsState.value) {
    // This check reruns on every change of the versions state, so explored() may be called more
    // than once.
    if (versionsState.value.versions.none { it.isInstalled }) {
      toolMeta.explored()
    }
  }

  // Hides a vanished install footer only after a short delay
  LaunchedEffect(toolState.value.install) {
    // When install goes from a value to null, the footer clears after 120 ms, while a new install
    // shows at once. If the key changes during the delay, the coroutine is cancelled and restarted
    // with the new value.
    if (lastInstallFooter != null && toolState.value.install == null) {
      delay(120)
    }
    lastInstallFooter = toolState.value.install
  }
}
