/*
 * Renders a vertical list of tool versions, one block per version, with its name, release date or
 * build number, an Install button or an "Installed" label, a status line with a Cancel link and a
 * progress strip while an action runs, and a menu of extra install actions. ToolVersionsGrid binds
 * each version to the caller's cancel and install callbacks, so GridItem and GridMenu only pass a
 * generator and an unmanaged flag. GridItem chooses between the idle and busy layouts from isIdle
 * and isInstalled. GridMenu builds its items from the version's flags and the enterprise settings,
 * logging a usage event before it navigates or installs. GridItem creates the context-menu
 * expanded state and shares it with GridMenu, so a right-click on the block opens the same menu as
 * the dropdown.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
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
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The callbacks receive the ToolVersionUiState of the version that was acted on, the UI generator,
 * and for install whether the instance should be unmanaged.
 */
@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    isRemote: Boolean,
    onItemCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit,
    onItemInstall: (ToolVersionUiState, FusEnums.UIGenerator, Boolean) -> Unit,
) {
    // Content alpha is pinned to 1 so that any content alpha set by an enclosing provider does not
    // dim the rows.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Each version gets its own GridItem, stacked in list order.
            toolVersions.forEach { toolVersion ->
                val cancelHandler = remember(onItemCancel, toolVersion) {
                    { it: FusEnums.UIGenerator -> onItemCancel(toolVersion, it) }
                }
                val installHandler = remember(onItemInstall, toolVersion) {
                    { generator: FusEnums.UIGenerator, isUnmanaged: Boolean ->
                        onItemInstall(
                            toolVersion,
                            generator,
                            isUnmanaged
                        )
                    }
                }
                GridItem(
                    toolVersion = toolVersion,
                    isRemote = isRemote,
                    onItemCancel = cancelHandler,
                    onItemInstall = installHandler,
                )
            }
        }
    }
}

/**
 * Draws one version as three stacked parts: a header row with name, date, button and menu, a
 * second row with the build number or the status and Cancel link, and a bottom strip that is blank
 * when idle and holds the progress bar when busy.
 */
@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    isRemote: Boolean,
    onItemCancel: (FusEnums.UIGenerator) -> Unit = { _ -> },
    onItemInstall: (FusEnums.UIGenerator, Boolean) -> Unit = { _, _ -> },
) {
    val i18n = LocalI18n.current
    val showInstallButton = toolVersion.isIdle
    // Installed only counts while idle, so there are three cases: idle and not installed shows an
    // enabled Install button, idle and installed shows the "Installed" label over a hidden button,
    // and busy shows neither.
    val showInstalled = showInstallButton && toolVersion.isInstalled
    val build: BuildNumber = toolVersion.buildNumber
    val statusMessage: StateFlow<String?>? = toolVersion.status
    val progressViewModel: ActionProgressViewModel? = toolVersion.actionProgress

    // Hover and menu-open flags live in remembered state, so they survive recomposition and are
    // reset only when this item leaves the composition.
    val isHovered = remember { mutableStateOf(false) }
    val isContextMenuExpanded = remember { mutableStateOf(false) }
    // A right-click anywhere on the block sets the shared flag that GridMenu passes to ItemMenu,
    // which opens the menu without a click on its anchor.
    val decoration = Modifier.onRightClick {
        isContextMenuExpanded.value = true
    }

    val hoverableDecoration = decoration.hoverable(
        onEnter = { isHovered.value = true },
        onExit = { isHovered.value = false }
    )

    // The hover highlight is drawn only while the pointer is inside the block.
    val background = if (isHovered.value) CrystalPalette.General.hover.current else Color.Transparent

    Column(
        modifier = hoverableDecoration
            .background(background, RoundedCornerShape(1.unit))
            .fillMaxWidth()
    ) {
        Spacer(Modifier.height(1.unit))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .defaultMinSize(minHeight = 3.unit)
                .padding(start = 2.unit, end = 0.5.unit)
                .fillMaxWidth(),
        ) {
            Text(
                text = toolVersion.versionName,
                modifier = Modifier
                    .alignByBaseline()
                    .padding(end = 0.25.unit)
                    .weight(1.0f),
                fontWeight = FontWeight.Medium,
            )
            // The release date appears only while idle and only when one is known; it takes a
            // fixed width, which lines up the dates across rows.
            if (showInstallButton) {
                toolVersion.released?.let { released ->
                    SecondaryText(
                        text = i18n.trd(released),
                        modifier = Modifier
                            .alignByBaseline()
                            .width(12.unit),
                        style = MaterialTheme.typography.body2,
                    )
                }
            }
            alignedByBaseline {
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // The button is enabled only in the idle, not-installed case, and only then
                    // does it get a test tag built from the build number.
                    val enabled = showInstallButton && !showInstalled
                    // A hidden button stays in the layout so the row keeps its size
                    val modifier = if (enabled) {
                        Modifier
                            .alpha(1.0f)
                            .testTag("button ${build}")
                    } else {
                        Modifier.alpha(0.0f)
                    }

                    Button(
                        i18n.tr("Install"),
                        modifier = modifier,
                        enabled = enabled,
                    ) {
                        // A click on the main button always asks for a managed install, with false
                        // for the unmanaged flag.
                        onItemInstall(FusEnums.UIGenerator.MOUSE, false)
                    }
                    // The label sits in the same centered Box as the invisible button, so it
                    // appears where the button would be.
                    if (showInstalled) {
                        SecondaryText(
                            text = i18n.trc(
                                "Label indicating the version is already installed",
                                "Installed"
                            ),
                            style = MaterialTheme.typography.body2,
                        )
                    }
                }
                Spacer(Modifier.width(0.5.unit))

                GridMenu(
                    toolVersion = toolVersion,
                    isRemote = isRemote,
                    contextExpandedState = isContextMenuExpanded,
                    onItemInstall = onItemInstall,
                )
            }
        }

        Spacer(Modifier.height(0.5.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .defaultMinSize(minHeight = 2.unit)
                .padding(horizontal = 2.unit)
                .fillMaxWidth()
        ) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // While idle the second row shows the build number; while an action runs it shows
                // the status text and the Cancel link instead.
                if (showInstallButton) {
                    SecondaryText(build.value)
                } else {
                    if (statusMessage != null) {
                        // Subscribes to the status flow for as long as this branch is composed; a
                        // null status is shown as an empty string, and the text is cut to one
                        // ellipsized line.
                        val status by statusMessage.collectAsState()
                        SecondaryText(
                            status.orEmpty(),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier
                                .padding(end = 0.5.unit)
                                .weight(1.0f)
                        )
                    }
                    if (progressViewModel != null) {
                        val state by progressViewModel.state.collectAsState()
                        // Cancel is disabled when the action cannot be cancelled or has already
                        // been cancelled, which also stops repeated clicks after the first cancel.
                        val cancelEnabled = state.isCancelable && !state.isCanceled
                        // The progress view model is cancelled with a localized message first, and
                        // only then is the caller's cancel callback notified.
                        Link(
                            text = i18n.tr("Cancel"),
                            enabled = cancelEnabled,
                            onClick = {
                                progressViewModel.cancel(trl("Cancelling…"))
                                onItemCancel(FusEnums.UIGenerator.MOUSE)
                            }
                        )
                    }
                }
            }
        }
        // Both branches take 2.unit of height, so a block keeps the same height when it switches
        // between idle and busy.
        if (showInstallButton) {
            Spacer(Modifier.height(2.unit))
        } else {
            Row(
                modifier = Modifier
                    .height(2.unit)
                    .padding(horizontal = 2.unit)
                    .fillMaxWidth(),
            ) {
                RenderProgress(
                    progressViewModel,
                    Modifier
                        .padding(top = 0.5.unit)
                        .height(3.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Builds the actions menu for one version from up to three optional items and shows it through
 * ItemMenu, which shares the right-click expanded state with GridItem.
 */
@Composable
private fun GridMenu(
    toolVersion: ToolVersionUiState,
    isRemote: Boolean,
    contextExpandedState: MutableState<Boolean>,
    onItemInstall: (FusEnums.UIGenerator, Boolean) -> Unit,
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Missing settings count as not allowing unmanaged installs, as the elvis default below shows.
    val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    // The item list is rebuilt on every composition; only the click lambdas are remembered, keyed
    // on the values they capture.
    val items = ArrayList<MenuItem>()

    val remoteDevId = LocalRemoteEnvironmentId.current
    // The "What's new" item is offered only when the version reports that release notes exist.
    if (toolVersion.whatsNewAvailable) {
        val whatsNewStr = i18n.tr("What's new")
        items.add(
            MenuItem(
                whatsNewStr,
                onClick = remember(
                    statisticsManager,
                    toolVersion,
                    navigator,
                    remoteDevId
                ) {
                    {
                        // The usage event is logged before navigation, tagged with the tool id and
                        // build number, so it is recorded even if the new screen fails to open.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.OPEN
                            generator = FusEnums.UIGenerator.MOUSE
                            source = FusEnums.UISource.TOOL_VERSIONS
                            tool = toolVersion.toolId
                            build = toolVersion.buildNumber
                        }
                        // The remote environment id goes with the screen, which lets it show notes
                        // for a tool in a remote environment.
                        navigator.navigate(
                            Screen.WhatsNewInAvailableTool(
                                toolVersion.distributionId,
                                toolVersion.toolName,
                                remoteDevId
                            )
                        )
                    }
                }
            )
        )
    }

    // An already installed version can be installed again, as a managed instance.
    if (toolVersion.isInstalled) {
        val onInstallOneMoreStr = i18n.tr("Install one more instance")
        items.add(
            MenuItem(
                onInstallOneMoreStr,
                onClick = remember(toolVersion, statisticsManager, onItemInstall) {
                    {
                        val distributionId = toolVersion.distributionId
                        // The tool and build are read from the distribution id here, while the
                        // "What's new" event reads them from the version state directly.
                        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                            action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = distributionId.toolId
                            build = distributionId.buildNumber
                            source = FusEnums.UISource.OTHER_VERSIONS
                        }
                        onItemInstall(FusEnums.UIGenerator.MOUSE, false)
                    }
                }
            )
        )
    }

    // The unmanaged item needs the enterprise setting to allow it and a local environment: with
    // the setting true but isRemote true, no item is added.
    val okForUnmanaged = settings?.allowUnmanagedIdeInstallation?.value ?: false
    val enableUnmanaged = okForUnmanaged && !isRemote
    if (enableUnmanaged) {
        val enableUnmanagedStr = i18n.tr("Install an unmanaged instance")
        items.add(
            MenuItem(
                enableUnmanagedStr,
                onClick = remember(toolVersion, statisticsManager, onItemInstall) {
                    {
                        val distributionId = toolVersion.distributionId
                        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                            action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = distributionId.toolId
                            build = distributionId.buildNumber
                            source = FusEnums.UISource.OTHER_VERSIONS
                        }
                        // True asks the caller for an unmanaged install, the only path in this
                        // file that passes true.
                        onItemInstall(FusEnums.UIGenerator.MOUSE, true)
                    }
                }
            )
        )
    }

    // The dropdown is disabled when no item qualifies; for example, a version that is not
    // installed, has no release notes and is remote shows a disabled menu.
    ItemMenu(
        tooltip = i18n.tr("Actions"),
        items = items,
        anchorModifier = Modifier.testTag("Tool version dropdown"),
        enabled = items.isNotEmpty(),
        contextExpandedState = contextExpandedState,
    )
}
