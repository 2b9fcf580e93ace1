/*
 * Draws a vertical list of tool versions. Each row shows the version name, an optional release
 * date, an install button or an "Installed" label, an actions menu, and a bottom area.
 * ToolVersionsGrid binds each row's callbacks to its ToolVersionUiState. GridItem uses the idle
 * and installed flags to pick between an idle layout (build number and a fixed spacer) and a busy
 * layout (status text, a Cancel link and a progress bar). GridMenu adds only the menu entries that
 * apply, and each entry logs a usage event before it navigates or calls the install callback. The
 * expanded flag for the row's menu lives in GridItem and is handed to GridMenu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.tools.InstallButton
import com.jetbrains.toolbox.ui.components.tools.ToolDistributionInfo
import com.jetbrains.toolbox.ui.components.tools.installTooltipText
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer

/**
 * Turns the shared per-list callbacks into per-row callbacks, so a row reports only the generator
 * and the unmanaged flag, and the grid adds which version was acted on.
 */
@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    isRemote: Boolean,
    onItemCancel: (ToolVersionUiState, UIGenerator) -> Unit,
    onItemInstall: (ToolVersionUiState, UIGenerator, Boolean) -> Unit
) {
    // Sets full content alpha for everything below, so an alpha from surrounding content does not
    // dim the rows.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        Column(Modifier.fillMaxSize()) {
            // Emits one row per element in list order, and an empty list gives an empty column.
            // Rows are not wrapped in key, so remembered per-row state such as the menu flag
            // follows the position in the list rather than the version.
            for (toolVersion in toolVersions) {
                GridItem(
                    toolVersion,
                    isRemote,
                    onItemCancel = {
                        onItemCancel(toolVersion, it)
                    },
                    onItemInstall = { generator: UIGenerator, isUnmanaged: Boolean ->
                        onItemInstall(toolVersion, generator, isUnmanaged)
                    })
            }
        }
    }
}

/**
 * Lays out one version row: a top row with the name, date, install control and menu, then a
 * status/progress block whose content depends on whether the version is idle.
 */
@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    isRemote: Boolean,
    onItemCancel: (UIGenerator) -> Unit = {},
    onItemInstall: (UIGenerator, Boolean) -> Unit = { _, _ -> }
) {
    val i18n = LocalI18n.current
    val isIdle = toolVersion.isIdle
    // Requires idle, so an installed version with an action in progress counts as not installed
    // here and the "Installed" label is hidden until the action ends.
    val alreadyInstalled = isIdle && toolVersion.isInstalled
    val availableBuild = toolVersion.buildNumber
    val status = toolVersion.status
    val actionProgress = toolVersion.actionProgress

    // Remembered for this row. A right-click on the row sets it to true, and it is handed to
    // GridMenu so that click opens the same menu as the dropdown.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    // The modifier is built first and passed in through let, so the secondary-click handler covers
    // the whole row column.
    Modifier
        .onSecondaryClick { contextMenuExpandedState.value = true }
        .fillMaxWidth()
        .let { modifier ->
            Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                VSpacer(1.unit)

                // top row
                Row(
                    Modifier
                        .defaultMinSize(minHeight = 3.unit)
                        .padding(start = 2.unit, end = 0.5.unit)
                        .fillMaxWidth(),
                    Arrangement.Start,
                    Alignment.CenterVertically
                ) {
                    // Weight 1f gives the name all the leftover width, so the date, button and
                    // menu keep their sizes and a long name is the part that shrinks.
                    Text(
                        modifier = Modifier.alignByBaseline().padding(end = 0.25.unit).weight(1f),
                        text = toolVersion.versionName,
                        fontWeight = FontWeight.Medium
                    )

                    // The release date shows only while idle, at a fixed width of 12 units so the
                    // date column lines up across rows; a null date leaves it out.
                    if (isIdle) {
                        toolVersion.released?.let { releaseDate ->
                            SecondaryText(
                                text = i18n.trd(releaseDate),
                                modifier = Modifier.alignByBaseline().width(12.unit),
                                style = MaterialTheme.typography.body2
                            )
                        }
                    }

                    alignedByBaseline {
                        Box(contentAlignment = Alignment.Center) {
                            // Example: idle and not installed gives a visible, clickable button.
                            // Idle and installed gives alpha 0 with the "Installed" label centred
                            // over it in the same Box. Busy gives alpha 0 and no label.
                            val isEnabled = isIdle && !alreadyInstalled
                            InstallButton(
                                ToolDistributionInfo(
                                    toolName = toolVersion.toolName,
                                    version = toolVersion.versionName,
                                    buildNumber = availableBuild,
                                    downloadSize = toolVersion.downloadSize,
                                    isManagedByVendor = toolVersion.vendorInstalled
                                ),
                                // the hidden button still keeps its place in the layout
                                Modifier.let {
                                    // The test tag is added only while the button is visible, so
                                    // tests cannot find a hidden button by its build tag.
                                    if (isEnabled) it.alpha(1f).testTag("button $availableBuild") else it.alpha(0f)
                                },
                                isEnabled = isEnabled,
                                showTooltip = false
                            ) {
                                // False asks for a regular managed install; the unmanaged path is
                                // only reachable from the menu.
                                onItemInstall(UIGenerator.MOUSE, false)
                            }
                            if (alreadyInstalled) {
                                SecondaryText(
                                    text = i18n.trc("Label indicating the version is already installed", "Installed"),
                                    style = MaterialTheme.typography.body2
                                )
                            }
                        }
                        HSpacer(0.5.unit)
                        // Receives the same expanded-state object the right-click handler writes
                        // to.
                        GridMenu(toolVersion, isRemote, contextMenuExpandedState, onItemInstall)
                    }
                }

                VSpacer(0.5.dp)

                ProgressDetailsTooltipArea(actionProgress) {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier
                                .defaultMinSize(minHeight = 2.unit)
                                .padding(horizontal = 2.unit)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Every text in the bottom row uses body2 without setting it one by
                            // one.
                            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                if (isIdle) {
                                    // The build number is hidden for vendor-installed versions
                                    // even when idle.
                                    if (!toolVersion.vendorInstalled) {
                                        SecondaryText(text = availableBuild.value)
                                    }
                                } else {
                                    // Collecting the status keeps the line recomposing as it
                                    // changes. Weight and a single line with ellipsis keep long
                                    // messages from pushing the Cancel link out.
                                    if (status != null) {
                                        val statusText = status.collectAsState()
                                        SecondaryText(
                                            modifier = Modifier.padding(end = 0.5.unit).weight(1f),
                                            text = statusText.value,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )
                                    }
                                    // Example: with no progress object but a cancelable version,
                                    // progressState is null, the isCanceled check passes, and the
                                    // link is enabled. Once progress reports canceled, the link
                                    // stays visible but disabled.
                                    if (actionProgress != null || toolVersion.isCancelable) {
                                        val progressState = actionProgress?.state?.collectAsState()?.value
                                        Link(
                                            text = i18n.tr("Cancel"),
                                            isEnabled = toolVersion.isCancelable && progressState?.isCanceled != true
                                        ) {
                                            // The progress object is told first, with the
                                            // "Cancelling…" text, and the row callback second.
                                            // With no progress object, only the callback runs.
                                            actionProgress?.cancel(trl("Cancelling…"))
                                            onItemCancel(UIGenerator.MOUSE)
                                        }
                                    }
                                }
                            }
                        }

                        // The idle spacer has the same 2-unit height as the progress row, so the
                        // row height does not jump when an action starts or ends.
                        if (isIdle) {
                            VSpacer(2.unit)
                        } else {
                            Row(
                                Modifier
                                    .height(2.unit)
                                    .padding(horizontal = 2.unit)
                                    .fillMaxWidth()
                            ) {
                                // A corner radius of 1.5dp is half the 3dp bar height, which gives
                                // fully rounded ends.
                                val indicatorModifier = Modifier
                                    .padding(top = 0.5.unit)
                                    .height(3.dp)
                                    .clip(RoundedCornerShape(1.5.dp))
                                    .fillMaxWidth()
                                RenderProgress(actionProgress, indicatorModifier)
                            }
                        }
                    }
                }
            }
        }
}

/**
 * Builds the actions dropdown for one version from its flags and the enterprise settings. Each
 * entry's click handler is remembered against the values it captures and logs a usage event before
 * acting.
 */
@Composable
private fun GridMenu(
    toolVersion: ToolVersionUiState,
    isRemote: Boolean,
    contextExpandedState: MutableState<Boolean>,
    onItemInstall: (UIGenerator, Boolean) -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Collected as state, so the unmanaged entry appears or disappears when the settings change. A
    // null settings value hides it.
    val settings = LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    val currentWindow = LocalWindowId.current.name
    // Rebuilt on every composition, in a fixed order: what's new, install one more instance,
    // install unmanaged.
    val items = mutableListOf<MenuItem>()
    val remoteDevId = LocalRemoteEnvironmentId.current
    val installTooltip = installTooltipText(
        ToolDistributionInfo(
            toolName = toolVersion.toolName,
            version = toolVersion.versionName,
            buildNumber = toolVersion.buildNumber,
            downloadSize = toolVersion.downloadSize,
            isManagedByVendor = toolVersion.vendorInstalled
        )
    )

    if (toolVersion.whatsNewAvailable) {
        // Keyed on everything the lambda captures, so the same handler is reused across
        // recompositions until one of them changes.
        val whatsNew = remember(statisticsManager, toolVersion, navigator, remoteDevId) {
            {
                // The event is logged before navigation, tagged with this version's tool id and
                // build number.
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                    action = UIAction.OPEN
                    generator = UIGenerator.MOUSE
                    source = UISource.TOOL_VERSIONS
                    tool = toolVersion.toolId
                    build = toolVersion.buildNumber
                }
                navigator.navigate(
                    Screen.WhatsNewInAvailableTool(
                        toolVersion.distributionId,
                        toolVersion.toolName,
                        remoteDevId
                    )
                )
            }
        }
        items.add(MenuItem(i18n.tr("What's new"), onClick = whatsNew))
    }

    // Offered only for an installed version that is not vendor-managed.
    if (toolVersion.isInstalled && !toolVersion.vendorInstalled) {
        val installOneMoreClicked = remember(toolVersion, statisticsManager, onItemInstall, currentWindow) {
            {
                // Tool and build come from the distribution id here, while the what's-new event
                // reads them from the version state directly.
                val id = toolVersion.distributionId
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    action = UIAction.INSTALL_ONE_MORE_INSTANCE
                    generator = UIGenerator.MOUSE
                    tool = id.toolId
                    build = id.buildNumber
                    source = UISource.OTHER_VERSIONS
                    windowId = currentWindow
                }
                // False keeps this a managed install, the same as the row button.
                onItemInstall(UIGenerator.MOUSE, false)
            }
        }
        items.add(
            MenuItem(
                i18n.tr("Install one more instance"),
                tooltip = installTooltip,
                onClick = installOneMoreClicked
            )
        )
    }

    // All three must hold: the enterprise setting is explicitly true, the list is not remote, and
    // the version is not vendor-managed.
    if (settings.value?.allowUnmanagedIdeInstallation?.value == true && !isRemote && !toolVersion.vendorInstalled) {
        val unManagedClicked = remember(toolVersion, statisticsManager, onItemInstall, currentWindow) {
            {
                val id = toolVersion.distributionId
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    action = UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                    generator = UIGenerator.MOUSE
                    tool = id.toolId
                    build = id.buildNumber
                    source = UISource.OTHER_VERSIONS
                    windowId = currentWindow
                }
                // True marks the install as unmanaged, which is the only difference from the entry
                // above.
                onItemInstall(UIGenerator.MOUSE, true)
            }
        }
        items.add(
            MenuItem(
                i18n.tr("Install an unmanaged instance"),
                tooltip = installTooltip,
                onClick = unManagedClicked
            )
        )
    }
    // The menu is composed even with no entries, so a right-click still reaches it. The dropdown
    // arrow appears only when there is at least one entry.
    ItemMenu(
        label = i18n.tr("Actions"),
        items = items,
        modifier = Modifier.testTag(tag = "Tool version dropdown"),
        showDropdownArrow = items.isNotEmpty(),
        contextExpandState = contextExpandedState
    )
}
