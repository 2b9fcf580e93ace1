/*
 * Builds and shows a borderless, resizable dialog reporting that a tool stopped responding, and
 * lays out its Compose content. showFreezeDialog opens the window through
 * ComposeWindowManager.showDialog and keeps the expand flag in local state. It writes changes of
 * that flag and of the diagnostics checkbox back into FreezeReportDialogProperties through
 * LaunchedEffect. FrozenToolDialogContent fills ToolProblemScaffold with a collapsible details
 * section and the Restart, Force Quit and Close buttons. The scaffold adds a header from
 * ToolInfoPanel and a Settings button at the right. Callbacks that end the dialog close the window
 * after running, while the log and thread-dump callbacks leave it open.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowGrowPolicy
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Returns the WindowEntity that showDialog gives back. The caller owns attachDiagnosticsState, so
 * the checkbox value is shared between this window and any code that reads it when a report is
 * submitted.
 */
suspend fun ComposeWindowManager.showFreezeDialog(
    dialogProperties: FreezeReportDialogProperties,
    toolIcon: Image?,
    toolName: String,
    toolVersion: String,
    buildNumber: String,
    pid: String,
    attachDiagnosticsState: MutableState<Boolean>,
    submitReportAction: () -> Unit,
    restartAction: () -> Unit,
    forceQuitAction: () -> Unit,
    showLogsAction: () -> Unit,
    collectThreadDumpAction: () -> Unit,
    navigateToSettingsAction: () -> Unit,
): WindowEntity {
    // Only the height depends on the stored expanded flag: expanded opens at 550×410 dp and
    // collapsed at 550×235 dp. The width is 550 dp in both cases.
    val size = if (dialogProperties.infoExpanded) DpSize(550.dp, 410.dp) else DpSize(550.dp, 235.dp)
    return showDialog(
        null,
        size,
        WindowGrowPolicy.Vertical,
        Alignment.TopCenter,
        title = "Tool problem detected",
        resizable = true,
        undecorated = true,
    ) { _ ->
        val descriptor = LocalWindowDescriptor.current
        // Seeded from the stored flag on first composition. remember keeps later toggles across
        // recompositions, so the section does not snap back to its initial state.
        val infoExpandedState = remember { mutableStateOf(dialogProperties.infoExpanded) }
        val rhizomeContext = LocalRhizomeContext.current

        // Keyed on the checkbox value, so this runs once on first composition with the initial
        // value and again each time the value changes, persisting it through the rhizome context.
        LaunchedEffect(attachDiagnosticsState.value) {
            dialogProperties.sendAttachDiagnostics(rhizomeContext, attachDiagnosticsState.value)
        }

        // Same pattern for the expanded flag: each toggle of the section header restarts the
        // effect and stores the new value, so the next dialog can open at the matching height.
        LaunchedEffect(infoExpandedState.value) {
            dialogProperties.setInfoExpanded(rhizomeContext, infoExpandedState.value)
        }

        // The window is undecorated, so this area around all the content is what lets the user
        // move it by dragging.
        WindowDraggableArea {
            // Lambdas are positional and must follow FrozenToolDialogContent's order: submit,
            // restart, force quit, close, show logs, thread dump, settings. Reordering them would
            // wire buttons to the wrong actions.
            FrozenToolDialogContent(
                toolIcon,
                toolName,
                toolVersion,
                buildNumber,
                pid,
                attachDiagnosticsState,
                infoExpandedState,
                {
                    submitReportAction()
                    descriptor.close()
                },
                {
                    restartAction()
                    descriptor.close()
                },
                {
                    forceQuitAction()
                    descriptor.close()
                },
                {
                    descriptor.close()
                },
                {
                    // Show logs and the thread dump do not close the dialog, so the user can still
                    // submit a report or restart afterwards.
                    showLogsAction()
                },
                {
                    collectThreadDumpAction()
                },
                {
                    navigateToSettingsAction()
                    descriptor.close()
                }
            )
        }
    }
}

@Composable
internal fun FrozenToolDialogContent(
    toolIcon: Image?,
    toolName: String,
    toolVersion: String,
    buildNumber: String,
    pid: String,
    attachDiagnostics: MutableState<Boolean>,
    infoExpanded: MutableState<Boolean>,
    onSubmitReport: () -> Unit,
    onRestart: () -> Unit,
    onForceQuit: () -> Unit,
    onClose: () -> Unit,
    onShowLogs: () -> Unit,
    onCollectThreadDump: () -> Unit,
    onSettings: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The title fills the toolName placeholder, so a tool named "Foo" gives "Foo not responding"
    // before translation. The warning badge is drawn over the icon.
    ToolProblemScaffold(
        toolIcon,
        i18n.tr("{{toolName}} not responding", "toolName" to toolName),
        toolVersion,
        Badge.Warning,
        onSettings,
        {
            val sectionTitle = i18n.tr("See details and report")
            CollapsibleSection(
                { Text(sectionTitle) },
                sectionTitle,
                expanded = infoExpanded.value,
                onHeaderClick = { infoExpanded.value = !infoExpanded.value }
            ) {
                FrozenDetailsPanel(buildNumber, pid, attachDiagnostics, onSubmitReport, onShowLogs, onCollectThreadDump)
            }
        },
        {
            // These buttons fill the scaffold's actions slot, so they appear left of the weighted
            // spacer; Restart is marked primary.
            Button(i18n.tr("Restart"), primary = true, onClick = onRestart)
            Button(i18n.tr("Force Quit"), onClick = onForceQuit)
            Button(i18n.tr("Close"), onClick = onClose)
        }
    )
}

@Composable
private fun ToolProblemScaffold(
    icon: Image?,
    problemText: String,
    version: String,
    badge: Badge,
    onSettings: () -> Unit,
    content: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    val i18n = LocalI18n.current

    Column(
        modifier = Modifier.background(color = CrystalPalette.General.windowBackground.current).padding(1.unit),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ToolInfoPanel(icon, problemText, version, badge)
        // One island holds the caller's content, a separator and the action row, below the header
        // from ToolInfoPanel.
        Island(contentPadding = PaddingValues(2.unit, 22.dp)) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                content()
                ViewSeparator()
                HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(1.unit)
                    ) {
                        actions()
                        // The weighted spacer takes all remaining row width, which pushes Settings
                        // to the far right while the caller's actions stay left.
                        Spacer(modifier = Modifier.weight(1f))
                        Button(i18n.tr("Settings"), onClick = onSettings)
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolInfoPanel(
    icon: Image?,
    problemText: String,
    version: String,
    badge: Badge,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.padding(horizontal = 1.5.unit, vertical = 2.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon, the badge and the following spacer are skipped too, so the text starts at
        // the row's left padding.
        if (icon != null) {
            WithBadge(badge) {
                Image(
                    icon,
                    modifier = Modifier.size(48.dp),
                )
            }
            Spacer(modifier = Modifier.width(2.unit))
        }
        // weight(1f) lets the text column take whatever width the icon leaves.
        VerticalZebra(modifier = Modifier.weight(1f), spacing = 1.unit) {
            Text(text = problemText, style = MaterialTheme.typography.h2.copy(fontWeight = FontWeight.SemiBold))
            // The version line can be selected for copying even though the whole window is a drag
            // area.
            NonDraggableSelectionContainer {
                Text(text = version, style = MaterialTheme.typography.caption)
            }
        }
    }
}

@Composable
internal fun FrozenDetailsPanel(
    buildNumber: String,
    pid: String,
    attachDiagnostics: MutableState<Boolean>,
    onSubmitReport: () -> Unit,
    onShowLogs: () -> Unit,
    onCollectThreadDump: () -> Unit,
) {
    val i18n = LocalI18n.current
    VerticalZebra(spacing = 2.unit) {
        HorizontalZebra(1.5.unit, verticalAlignment = Alignment.CenterVertically) {
            Button(i18n.tr("Submit Report\u2026"), primary = true, onClick = onSubmitReport)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = attachDiagnostics.value,
                    onCheckedChange = { attachDiagnostics.value = it },
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Clicking the label flips the same state the checkbox uses, so both controls
                // always show one value.
                Text(text = i18n.tr("Attach diagnostics data"), modifier = Modifier.clickable {
                    attachDiagnostics.value = !attachDiagnostics.value
                })
            }
        }
        Text(
            i18n.tr("By clicking \"Submit Report\u2026\" you agree to send the logs of IntelliJ IDEA to facilitate communication with JetBrains technical support. Logs may contain private info such as system info and info about the projects opened in the IDE. If it is not possible to upload logs automatically, you can still send a separate, editable log as an attachment. If you do not send a log, we may be unable to help you with your issue."),
            style = MaterialTheme.typography.body2
        )
        HorizontalZebra(2.unit, verticalAlignment = Alignment.CenterVertically) {
            Button(i18n.tr("Show Logs"), onClick = onShowLogs)
            // This button calls onCollectThreadDump, which showFreezeDialog maps to
            // collectThreadDumpAction without closing the window.
            Button(
                i18n.tr("Copy Console Output"), onClick = onCollectThreadDump
            )
            // Both placeholders come from the pairs; buildNumber "241.1" and pid "4242" give
            // "Build #241.1 for PID=4242".
            Text(text = i18n.tr("Build #{{number}} for PID={{pid}}", ("number" to buildNumber), ("pid" to pid)), style = MaterialTheme.typography.body2)
        }
    }
}

@Composable
internal fun NonDraggableSelectionContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Remembered so that the same handler instance is passed to pointerInput on every
    // recomposition.
    val emptyDragHandler = remember {
        PointerInputEventHandler {
            // Empty handler: installs a pointer input node that consumes nothing
        }
    }
    // The empty pointer input comes first in the chain, ahead of the caller's modifier. Keyed on
    // Unit, it is set up once rather than restarted when the composable recomposes.
    SelectionContainer(
        modifier = Modifier.pointerInput(Unit, emptyDragHandler).then(modifier),
        content = content
    )
}
