/*
 * Renders a vertical list of tool versions, one block per version, with the version name, release
 * date, an Install button or "Installed" label, an actions menu, and a second line with either the
 * build number or the live action status, Cancel link and progress bar. ToolVersionsGrid binds
 * each ToolVersionUiState into per-item callbacks and passes them to GridItem. GridItem reads the
 * idle and installed flags to decide what to show, and it forwards the install callback to
 * GridMenu. GridMenu builds its entries from the version's whatsNew and isInstalled fields, logs a
 * usage counter when an entry is clicked, and then navigates or calls the install callback. The
 * status and progress flows are collected only while a version is not idle.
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
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.jetbrains.toolbox.fus.FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
import com.jetbrains.toolbox.fus.FusEnums.UIAction.OPEN
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator.MOUSE
import com.jetbrains.toolbox.fus.FusEnums.UISource.OTHER_VERSIONS
import com.jetbrains.toolbox.fus.FusEnums.UISource.TOOL_VERSIONS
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

@Composable
fun ToolVersionsGrid(
    toolVersions: List<ToolVersionUiState>,
    onItemCancel: (ToolVersionUiState, UIGenerator) -> Unit,
    onItemInstall: (ToolVersionUiState, UIGenerator) -> Unit
) {
    // Sets the content alpha to full, so text and icons in the grid draw at full opacity whatever
    // alpha an enclosing component supplies.
    CompositionLocalProvider(LocalContentAlpha provides 1f) {
        Column(Modifier.fillMaxSize()) {
            toolVersions.forEach {
                // Keyed on both the callback and the item, so each wrapper keeps its identity
                // across recompositions and is rebuilt only when one of them changes; GridItem
                // then does not get a new lambda on every pass.
                val onItemCancelWrapper = remember(onItemCancel, it) { { generator: UIGenerator -> onItemCancel(it, generator) } }

                val onItemInstallWrapper = remember(onItemInstall, it) { { generator: UIGenerator -> onItemInstall(it, generator) } }
                GridItem(it, onItemCancelWrapper, onItemInstallWrapper)
            }
        }
    }
}

@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    onItemCancel: (UIGenerator) -> Unit = {},
    onItemInstall: (UIGenerator) -> Unit = {}
) {
    val i18n = LocalI18n.current
    val idle = toolVersion.isIdle
    // Gated on idle, so a version that is installed but running an action counts as not installed
    // here. The "Installed" label is then hidden while the action runs.
    val installed = idle && toolVersion.isInstalled
    val buildNumber = toolVersion.buildNumber
    val status = toolVersion.status
    val actionProgress = toolVersion.actionProgress
    // Hover state is local to each item. The enter and exit lambdas are remembered so hoverable
    // gets stable instances.
    val hoveredState = remember { mutableStateOf(false) }
    val onEnterWrapper = remember(hoveredState) { { hoveredState.value = true } }
    val onExitWrapper = remember(hoveredState) { { hoveredState.value = false } }
    val hovered = hoveredState.value

    Column(
        Modifier.hoverable(onEnter = onEnterWrapper, onExit = onExitWrapper).background(when (hovered) {
            true -> HOVER_BACKGROUND.current
            false -> Color.Transparent
        }).fillMaxWidth()
    ) {
        Spacer(Modifier.height(13.dp))
        Row(
            Modifier.defaultMinSize(minHeight = 3.unit).padding(horizontal = APP_HORIZONTAL_PADDING).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                toolVersion.versionName,
                Modifier.alignByBaseline().padding(end = 0.25.unit).weight(1f),
                fontWeight = FontWeight.Medium
            )

            if (idle) {
                // The release date is shown only when the item is idle and released is non-null.
                // The fixed width of 12 units keeps the dates lined up in one column across rows.
                toolVersion.released?.also { releasedIn ->
                    SecondaryText(
                        i18n.trd(releasedIn),
                        Modifier.alignByBaseline().width(12.unit),
                        MaterialTheme.typography.body2
                    )
                }
            }
            AlignableByBaseline {
                Box(contentAlignment = Alignment.Center) {
                    val installButtonEnabled = idle && !installed
                    // When disabled, the button is still laid out but made fully transparent, so
                    // it keeps its space and row widths do not shift. The "Installed" label is
                    // centered in the same Box and sits over that empty space. Only the visible
                    // button carries the test tag.
                    val installButtonModifier = when (installButtonEnabled) {
                        true -> Modifier.alpha(1f).testTag("button $buildNumber")
                        false -> Modifier.alpha(0f)
                    }
                    // Every click reports MOUSE as the generator. The lambda is rebuilt only when
                    // the install callback changes.
                    val onInstallWrapper = remember(onItemInstall) { { onItemInstall(MOUSE) } }
                    // hide install button while in progress or installed
                    Button(i18n.tr("Install"), onInstallWrapper, installButtonModifier, enabled = installButtonEnabled)
                    if (installed) {
                        SecondaryText(
                            i18n.trc("Label indicating the version is already installed", "Installed"),
                            style = MaterialTheme.typography.body2
                        )
                    }
                }
                Spacer(Modifier.width(0.25.unit))
                // The menu gets the same install callback, which its "Install one more instance"
                // entry calls.
                GridMenu(toolVersion, onItemInstall)
            }
        }

        Spacer(Modifier.height(0.5.dp))

        Row(
            Modifier.defaultMinSize(minHeight = 2.unit).padding(horizontal = APP_HORIZONTAL_PADDING).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // put action status in second line
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // An idle item shows its build number on the second line. Otherwise that line
                // holds the status message and the Cancel link.
                if (idle) {
                    SecondaryText(buildNumber.value)
                } else {
                    if (status != null) {
                        // Subscribes to the status flow, so the text recomposes as each new
                        // message arrives. The message is cut to one ellipsized line so it cannot
                        // push the Cancel link off the row.
                        val message by status.collectAsState()
                        SecondaryText(
                            message,
                            Modifier.padding(end = 0.5.unit).weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    if (actionProgress != null) {
                        val state by actionProgress.state.collectAsState()
                        // Asks the running action to cancel with a localized message first, then
                        // reports the cancel upward with MOUSE as the generator.
                        val onCancel: () -> Unit = {
                            actionProgress.cancel(trl("Cancelling…"))
                            onItemCancel(MOUSE)
                        }
                        // Enabled only while the action is cancelable and not yet canceled, so the
                        // link goes inactive once a cancel has been recorded.
                        LinkButton(i18n.tr("Cancel"), onCancel, enabled = state.isCancelable && !state.isCanceled)
                    }
                }
            }
        }

        // An idle item reserves a 2-unit spacer, the same height as the progress row, so the
        // item's height stays the same when an action starts or ends.
        if (idle) {
            Spacer(modifier = Modifier.height(2.unit))
        } else {
            // progress indicator row
            Row(
                Modifier.height(2.unit).padding(horizontal = APP_HORIZONTAL_PADDING).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The bar is 3dp tall and its corner radius of 1.5dp is half that height, which
                // gives a pill shape.
                RenderProgress(actionProgress, Modifier.padding(top = 0.5.unit).height(3.dp).clip(RoundedCornerShape(1.5.dp)).fillMaxWidth())
            }
        }
    }
}

@Composable
private fun GridMenu(
    toolVersion: ToolVersionUiState,
    onInstallNewVersion: (UIGenerator) -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val environmentId = LocalRemoteEnvironmentId.current
    // The list is rebuilt on every recomposition from the current state of toolVersion.
    val menuItems = mutableListOf<MenuItem>()

    // The "What's new" entry appears only when whatsNew is non-null. Its click logs the tool and
    // build from toolVersion itself and then opens the What's New screen for this distribution in
    // the current environment.
    toolVersion.whatsNew?.also {
        menuItems.add(MenuItem(i18n.tr("What's new")) {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = OPEN
                generator = MOUSE
                source = TOOL_VERSIONS
                tool = toolVersion.toolId
                build = toolVersion.buildNumber
            }
            navigator.navigate(Screen.WhatsNewInAvailableTool(toolVersion.distributionId, environmentId))
        })
    }
    // Checks isInstalled directly rather than the idle-gated flag, so this entry is also offered
    // while an action is running.
    if (toolVersion.isInstalled) {
        menuItems.add(MenuItem(i18n.tr("Install one more instance")) {
            // The logged tool and build are taken from distributionId, not from toolVersion's own
            // toolId and buildNumber fields.
            val distribution = toolVersion.distributionId
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                action = INSTALL_ONE_MORE_INSTANCE
                generator = MOUSE
                tool = distribution.toolId
                build = distribution.buildNumber
                source = OTHER_VERSIONS
            }
            onInstallNewVersion(MOUSE)
        })
    }

    // With no entries the menu is disabled, and the icon gets no "Actions" description.
    val isEnabled = menuItems.isNotEmpty()
    val indication = MoreIconHoverIndication()

    Menu(items = menuItems, modifier = Modifier.testTag("Tool version dropdown"), enabled = isEnabled, indication = indication) {
        MoreIcon(if (isEnabled) i18n.tr("Actions") else null)
    }
}
