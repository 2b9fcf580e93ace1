/*
 * Shows an install progress row: a loader with the title alone when the state has no action
 * progress, or a loader driven by the progress flow plus a cancel link when it does. The title,
 * progress and cancel state come from flows collected as Compose state, so the row recomposes as
 * they change. The cancel link asks the action to cancel, then reports a mouse-started cancel
 * through onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Loader
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.DefaultTooltipPlacement as defaultTooltipPlacement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun InstallProgress(
    state: InstallProgressViewState,
    tooltipPlacement: TooltipPlacement? = defaultTooltipPlacement,
    onCancel: (FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current
    val title by state.title.collectAsState()
    val actionProgress = state.actionProgress

    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        when (actionProgress) {
            // A null actionProgress means there is no measurable progress, so the Loader gets no
            // progress value.
            null -> {
                Loader(tooltipPlacement = tooltipPlacement) {
                    Text(title)
                }
            }

            else -> {
                // Progress updates are sampled except in the testing environment
                val progressValueFlow = if (LocalTestingEnvironment.current)
                    // Tests read the raw flow so every value appears at once; elsewhere
                    // sample(100) passes on only the latest value in each 100 ms window, which
                    // limits recompositions.
                    actionProgress.value
                else
                    actionProgress.value.sample(100)

                // The flow's current value is the initial state, so the first frame shows real
                // progress before any emission.
                val progressValue by progressValueFlow
                    .collectAsState(actionProgress.value.value)

                Loader(progress = progressValue, tooltipPlacement = tooltipPlacement) {
                    Text(title)

                    val progressState by actionProgress.state.collectAsState()
                    // The link stays in the layout but is disabled when the action cannot be
                    // cancelled or a cancel was already requested.
                    val actionVisible = progressState.isCancelable
                            && !progressState.isCanceled

                    // Space before the cancel button
                    Spacer(Modifier.width(2.5.unit))

                    // cancel is called before onCancel, so the action is already cancelling when
                    // the caller is told the click came from the mouse.
                    LinkButton(i18n.tr("Cancel"),
                        onClick = {
                            actionProgress.cancel(trl("Cancelling…"))
                            onCancel.invoke(FusEnums.UIGenerator.MOUSE)
                        },
                        enabled = actionVisible
                    )
                }
            }
        }
    }
}
