/*
 * Renders a vertical list of tool versions, one three-row block per version. The top row holds the
 * version name, release date, an Install button or "Installed" label, and an actions menu. The
 * middle row shows the build number when idle, or live status text and a Cancel link while an
 * operation runs. The bottom row is a progress bar while busy and an equal-height spacer
 * otherwise. Each block keeps its own hover and menu-open state. That menu-open state is shared
 * between the block's right-click handler and GridMenu. Install and cancel callbacks are bound to
 * their version before reaching GridItem.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.PointerMatcher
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
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Emits one GridItem per entry in list order; an empty list yields an empty column. Each callback
 * is wrapped so it carries its own toolVersion, leaving GridItem to supply only the UIGenerator.
 */
@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    onItemCancel: (ToolVersionUiState, UIGenerator) -> Unit,
    onItemInstall: (ToolVersionUiState, UIGenerator) -> Unit
) {
    // Pins content alpha at 1f so text and icons below render at full opacity whatever alpha an
    // enclosing provider set.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            toolVersions.forEach { toolVersion ->
                GridItem(
                    toolVersion,
                    onItemCancel = { onItemCancel(toolVersion, it) },
                    onItemInstall = { onItemInstall(toolVersion, it) }
                )
            }
        }
    }
}

/**
 * Lays out one version block. It derives display flags from the state, feeds button and link
 * clicks to the callbacks, and hands the shared menu-open state to GridMenu.
 */
@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    onItemCancel: (UIGenerator) -> Unit = {},
    onItemInstall: (UIGenerator) -> Unit = {},
) {
    val i18n = LocalI18n.current

    val idle = toolVersion.isIdle
    // True only for an idle, installed version. While an operation runs on an installed version,
    // the "Installed" label is hidden and the button stays disabled.
    val alreadyInstalled = idle && toolVersion.isInstalled
    val version = toolVersion.buildNumber
    val status = toolVersion.status
    val action = toolVersion.actionProgress

    var isMouseHoveredOnItem by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so the same instance can be passed
    // to GridMenu. The right-click below and the menu then read and write one flag.
    val dropdownOpenState = remember { mutableStateOf(false) }
    val bg = if (isMouseHoveredOnItem)
        CrystalPalette.General.hover.current
    else
        Color.Transparent

    Column(
        modifier = Modifier
            .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
                // A secondary (right) mouse click anywhere on the block opens the actions menu.
                dropdownOpenState.value =
                    true
            }
            .hoverable(
                onEnter = { isMouseHoveredOnItem = true },
                onExit = { isMouseHoveredOnItem = false },
            )
            .background(bg, RoundedCornerShape(1.unit))
            .fillMaxWidth(),
    ) {
        Spacer(Modifier.height(1.unit))
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 3.unit)
                .padding(start = 2.unit, end = 0.5.unit)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = toolVersion.versionName,
                modifier = Modifier
                    .alignByBaseline()
                    .padding(end = 0.25.unit)
                    .weight(1F),
                fontWeight = FontWeight.Medium
            )

            // The release date appears only when idle and `released` is non-null. Its fixed
            // 12-unit width keeps the date column aligned across rows.
            if (idle) {
                toolVersion.released?.let { releaseAt ->
                    SecondaryText(
                        trd(i18n, releaseAt),
                        modifier = Modifier
                            .alignByBaseline()
                            .width(12.unit),
                        style = MaterialTheme.typography.body2
                    )
                }
            }

            alignedByBaseline {
                Box(contentAlignment = Alignment.Center) {
                    // The button is always composed, but is made invisible with alpha 0f when
                    // installing is not allowed. This keeps the Box at the button's size, so the
                    // "Installed" label overlays the same space and rows do not shift. Setting
                    // `enabled` to false stops clicks on the invisible button. The test tag is
                    // attached only when the button is visible.
                    Button(
                        text = i18n.tr("Install"),
                        modifier = if (idle && !alreadyInstalled)
                            Modifier
                                .alpha(1f)
                                .testTag("button $version")
                        else
                            Modifier.alpha(0f),
                        enabled = idle && !alreadyInstalled,
                        onClick = {
                            onItemInstall(UIGenerator.MOUSE)
                        },
                    )

                    // Centered over the hidden button by the Box's content alignment.
                    if (alreadyInstalled) {
                        SecondaryText(
                            i18n.trc("Label indicating the version is already installed", "Installed"),
                            style = MaterialTheme.typography.body2
                        )
                    }
                }

                Spacer(Modifier.width(0.5.unit))
                // Receives onItemInstall so its "Install one more instance" entry reuses the same
                // install path as the button.
                GridMenu(
                    toolVersion,
                    dropdownOpenState,
                    onItemInstall
                )
            }
        }
        Spacer(Modifier.height(0.5.dp))
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 2.unit)
                .padding(horizontal = 2.unit)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2
            ) {
                // When idle the middle row shows only the build number. Otherwise it shows status
                // text and a Cancel link, each only when its flow is non-null.
                if (idle) {
                    SecondaryText(version)

                } else {
                    status?.let {
                        SecondaryText(
                            it.collectAsState().value,
                            modifier = Modifier.padding(end = 0.5.unit).weight(1f),
                            overflow =  TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    action?.let {
                        // Collected so the link's enabled flag follows the action's state as it
                        // changes.
                        val actionState by it.state.collectAsState()
                        Link(
                            i18n.tr("Cancel"),
                            enabled = actionState.isCancelable() && !actionState.isCanceled,
                            onClick = {
                                it.cancel(trl("Cancelling\u2026"))
                                onItemCancel(UIGenerator.MOUSE)
                            })
                    }
                }
            }
        }
        // The idle spacer matches the progress row's 2-unit height, so a block keeps the same
        // total height whether or not an operation is running.
        if (idle) Spacer(Modifier.height(2.unit)) else Row(
            modifier = Modifier
                .height(2.unit)
                .padding(horizontal = 2.unit)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A 3dp-high bar clipped with a 1.5dp corner radius, which is half its height, so both
            // ends are fully rounded.
            val modifier = Modifier
                .padding(top = 0.5.unit)
                .height(3.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .fillMaxWidth()

            RenderProgress(action, modifier)
        }
    }
}

/**
 * Builds the actions menu from the version's flags and passes it to ItemMenu. With no qualifying
 * entries, `hasMenu` is false.
 */
@Composable
private fun GridMenu(
    toolVersion: ToolVersionUiState,
    contextExpandedState: MutableState<Boolean>,
    onItemInstall: (UIGenerator) -> Unit,
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val items = ArrayList<MenuItem>()
    val remoteDevId = LocalRemoteEnvironmentId.current

    // Only versions flagged with release notes get this entry. Clicking it logs a usage event with
    // the tool id and build, then navigates to the release-notes screen with the remote
    // environment id read from composition.
    if (toolVersion.whatsNewAvailable) {
        items += MenuItem(
            text = i18n.tr("What's new"),
            onClick = {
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
        )
    }

    // Keyed on isInstalled rather than on idleness, so the entry is offered even while another
    // operation on this version is running.
    if (toolVersion.isInstalled) {
        items += MenuItem(
            text = i18n.tr("Install one more instance"),
            onClick = {
                val distributionId = toolVersion.distributionId
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    action = UIAction.INSTALL_ONE_MORE_INSTANCE
                    generator = UIGenerator.MOUSE
                    tool = distributionId.toolId
                    build = distributionId.buildNumber
                    source = UISource.OTHER_VERSIONS
                }
                onItemInstall(UIGenerator.MOUSE)
            }
        )
    }

    // Gets the same MutableState the block's right-click sets, so either opening path shows one
    // menu.
    ItemMenu(
        i18n.tr("Actions"),
        items,
        Modifier.testTag("Tool version dropdown"),
        contextMenuExpanded = contextExpandedState,
        hasMenu = items.isNotEmpty(),
    )
}
