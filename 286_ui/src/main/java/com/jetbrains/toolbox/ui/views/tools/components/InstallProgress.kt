/*
 * Shows an install's progress in two forms: an inline row with a loader, and a page-header
 * progress bar. Both read the title from the state's flow. When `state.actionProgress` is present,
 * they show its value, and Cancel first calls its `cancel` and then reports `onCancel` with
 * `MOUSE`. Without it, cancellation depends only on `state.isCancelable`, and Cancel just calls
 * `onCancel`.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressDetailsTooltipArea
import com.jetbrains.toolbox.ui.components.collectSampledAsState
import com.jetbrains.toolbox.ui.views.wide.components.PageHeaderActionProgress
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.layout.HSpacer

@Composable
fun InstallProgress(
    state: InstallProgressViewState,
    tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
    onCancel: (FusEnums.UIGenerator) -> Unit
) {
    val i18n = LocalI18n.current

    val title by state.title.collectAsState()
    val actionProgress = state.actionProgress

    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no action progress the Loader gets no progress value, and Cancel appears only if
        // `state.isCancelable`; clicking it only notifies `onCancel` and cancels nothing itself.
        if (actionProgress == null) {
            Loader { 
                Text(title)
                if (state.isCancelable) {
                    HSpacer(2.5.unit)
                    Link(i18n.tr("Cancel")) { onCancel(FusEnums.UIGenerator.MOUSE) }
                }
            }
        } else {
            // The progress value goes through `collectSampledAsState` rather than
            // `collectAsState`, while the cancel flags come from a separate `state` flow.
            val progress by actionProgress.value.collectSampledAsState()
            val progressState by actionProgress.state.collectAsState()
            ProgressDetailsTooltipArea(actionProgress, tooltipPlacement = tooltipPlacement) {
                Loader(progress = progress) {
                    Text(title)
                    HSpacer(2.5.unit)
                    // Here Cancel is always drawn, but it is enabled only while the progress
                    // reports itself cancelable and not yet canceled, so a second click is
                    // impossible after the first cancel.
                    Link(i18n.tr("Cancel"), enabled = progressState.isCancelable && !progressState.isCanceled) {
                        actionProgress.cancel(trl("Cancelling…"))
                        onCancel(FusEnums.UIGenerator.MOUSE)
                    }
                }
            }
        }
    }
}

@Composable
fun InstallProgressBar(
    state: InstallProgressViewState,
    modifier: Modifier = Modifier,
    onCancel: (FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current

    val title by state.title.collectAsState()
    val actionProgress = state.actionProgress
    // An action progress alone is enough to add the action area. With `actionProgress` set and
    // `state.isCancelable` false, the link still shows but is disabled, because `enabled` below
    // requires `state.isCancelable`.
    val isCancelable = actionProgress != null || state.isCancelable

    PageHeaderActionProgress(
        title = title,
        progress = actionProgress?.value,
        modifier = modifier,
        actionArea = if (isCancelable) {
            {
                // The progress state is collected inside the action-area lambda and is null when
                // there is no action progress; `enabled` then rests on `state.isCancelable` alone.
                val progressState = actionProgress?.state?.collectAsState()?.value
                Link(
                    text = i18n.tr("Cancel"),
                    modifier = Modifier.testTag("installProgressCancel"),
                    enabled = state.isCancelable && progressState?.isCanceled != true,
                ) {
                    // The safe call means that without an action progress only `onCancel` runs.
                    actionProgress?.cancel(trl("Cancelling…"))
                    onCancel(FusEnums.UIGenerator.MOUSE)
                }
            }
        } else null
    )
}
