/*
 * Renders one install row that shows the state's title beside a loader. When the state carries no
 * action progress, the loader gets no progress value. Otherwise the percentage flow drives a
 * determinate loader wrapped in a progress tooltip, with a Cancel link beside the title. Outside a
 * testing environment, percentage changes reach the UI at most once per 100 ms sampling period.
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
import org.jetbrains.crystal.Loader as GatewayAwareLoader
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.DefaultTooltipPlacement
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

@Composable
fun InstallProgress(
    state: InstallProgressViewState,
    tooltipPlacement: TooltipPlacement = DefaultTooltipPlacement,
    onCancel: (FusEnums.UIGenerator) -> Unit,
) {
    val i18n = LocalI18n.current
    val title by state.title.collectAsState()
    val actionProgressVm = state.actionProgress
    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null action progress selects the loader with no progress argument and no Cancel link.
        if (actionProgressVm == null) {
            GatewayAwareLoader {
                Text(
                    text = title
                )
            }
        } else {
            val percentage = actionProgressVm.value
            // Throttle progress updates unless running in a testing environment
            val sampledPercentage =
                if (LocalTestingEnvironment.current) percentage
                else percentage.sample(100)
            // The current percentage.value seeds the state, so the first frame shows the latest
            // percentage instead of waiting for the first sampled emission, which comes only after
            // a full sampling window.
            val progressValue by sampledPercentage.collectAsState(percentage.value)
            // Collected separately from the percentage so the Cancel link's enabled flag follows
            // state changes without the sampling delay.
            val progressState by actionProgressVm.state.collectAsState()

            ProgressTooltip(
                progress = progressValue,
                tooltipPlacement = tooltipPlacement
            ) {
                GatewayAwareLoader(progress = progressValue) {
                    Text(
                        text = title
                    )
                    Spacer(Modifier.width(2.5.unit))
                    // Enabled only while the progress state is cancelable and not yet canceled, so
                    // the link turns off once the state reports cancellation. A click first
                    // cancels the action with a localized message, then reports a mouse-triggered
                    // cancel to the caller.
                    LinkButton(
                        text = i18n.tr("Cancel"),
                        onClick = {
                            actionProgressVm.cancel(trl("Cancelling…"))
                            onCancel(FusEnums.UIGenerator.MOUSE)
                        },
                        enabled = progressState.isCancelable() && progressState.isCanceled().not(),
                    )
                }
            }
        }
    }
}
