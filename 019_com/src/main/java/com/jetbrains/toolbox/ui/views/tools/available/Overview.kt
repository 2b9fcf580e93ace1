/*
 * shows an available tool as two tabs, an overview with an optional install footer and a versions
 * grid, and logs installs and tab opens to the availableTools counter before passing actions to
 * the view models. The selected tab lives in selectedTab, which a caller may pass in to control
 * it, and tab positions map to ToolOverviewTabs entries. localFooter trails the view state's
 * footer so a vanishing footer stays visible a little longer, and an effect marks the tool
 * explored while no version is installed.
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
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

@Composable
fun Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = remember { mutableStateOf(ToolOverviewTabs.Overview) }
) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current

    // the State object itself is kept and handed down, so callbacks and log actions read the
    // latest value when they run rather than a snapshot.
    val stateHolder = toolMeta.state.collectAsState()
    val state by stateHolder
    val toolVersionsViewModel = toolMeta.toolVersionsViewModel
    val toolVersionsUiState by toolVersionsViewModel.state.collectAsState()

    // seeded from the current footer, then changed only by the last effect below.
    var localFooter by remember { mutableStateOf(state.installFooter) }

    View(
        title = ViewTitle(state.toolName.notr()),
        contentPadding = PaddingValues(),
    ) {
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(i18n.tr("Overview"), scrollable = false, contentPadding = PaddingValues()) {
                    // ?.invoke() renders the footer only when optionalContent returns a non-null
                    // lambda.
                    optionalContent(localFooter) { footer ->
                        OverviewOptionalContent(footer, statisticsManager, stateHolder, toolMeta)
                    }?.invoke()
                },
                TabSwitchItemTitleImpl(i18n.tr("Versions"), contentPadding = PaddingValues(1.unit)) {
                    // each callback is remembered on the objects it uses, and cancel is skipped
                    // for a version with a null channelId.
                    ToolVersionsGrid(
                        versions = toolVersionsUiState.versions,
                        remote = toolMeta.isRemote,
                        onCancel = remember(toolVersionsViewModel) {
                            { version, _ ->
                                version.channelId?.let { toolVersionsViewModel.cancel(it) }
                            }
                        },
                        onInstall = remember(statisticsManager, toolVersionsViewModel) {
                            { version, uiGenerator, isUnmanaged ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                    // logged before the install request, with the versions grid as
                                    // source.
                                    action = FusEnums.UIAction.INSTALL
                                    generator = uiGenerator
                                    tool = version.toolId
                                    source = FusEnums.UISource.TOOL_VERSIONS
                                    build = version.buildNumber
                                }
                                toolVersionsViewModel.install(version.distributionId, version.toolName, isUnmanaged)
                            }
                        }
                    )
                }
            ),
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
            selectedItemIndex = selectedTab.value.ordinal,
            onItemSelected = remember(selectedTab, statisticsManager) {
                { index, _ ->
                    selectedTab.value = ToolOverviewTabs.entries[index]

                    // selectedTab is set first, so this reads the new tab;
                    // ToolOverviewTabs.entries[index] relies on the two items above being in enum
                    // order, and the generator is always MOUSE.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // any tab other than Overview is logged as VERSIONS.
                        tab = if (selectedTab.value == ToolOverviewTabs.Overview) {
                            FusEnums.UITab.OVERVIEW

                        } else {
                            FusEnums.UITab.VERSIONS
                        }
                    }
                }
            }
        )
    }

    // mark the tool as explored when none of its versions is installed
    LaunchedEffect(toolVersionsUiState) {
        // reruns whenever the versions state changes; an empty versions list also counts as none
        // installed.
        if (toolVersionsUiState.versions.none { it.isInstalled }) {
            toolMeta.explored()
        }
    }

    // when the install footer goes away, wait briefly before hiding it locally
    LaunchedEffect(state.installFooter) {
        if (localFooter != null && state.installFooter == null) {
            // 120 ms; if the footer comes back during the wait, the key change cancels this run
            // and the restart copies the new footer, so it is never hidden.
            delay(120)
        }

        // on the first run and for a footer that changes without vanishing, this copies it at
        // once.
        localFooter = state.installFooter
    }
}
