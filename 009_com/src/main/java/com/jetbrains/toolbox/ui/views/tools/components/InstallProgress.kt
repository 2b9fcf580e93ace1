/*
 * Renders a progress row with a loader, a title and a Cancel link, in two overloads. The first
 * reads its title and cancel flags from an ActionProgress state flow. The second takes a
 * ChannelState and shows only a loader with the channel's display name, unless the state is
 * Measurable. In that case it passes the progress value to the loader and adds the same Cancel
 * link, which also calls onCancel.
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

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.displayName
import org.jetbrains.crystal.Loader as ToolboxLoader

import org.jetbrains.crystal.DefaultTooltipPlacement
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

@Composable
fun InstallProgress(progress: ActionProgress) {
    val i18n = LocalI18n.current

    // Collecting the flow as Compose state recomposes the row on each change, so the title and the
    // link's enabled flag follow the action.
    val state by progress.state.collectAsState()

    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Loader {
            Text(state.title.localize(i18n))
            Spacer(Modifier.width(2.5.unit))
            // The link is enabled only while the action is cancelable and not yet marked canceled.
            LinkButton(i18n.tr("Cancel"),
                       {
                           progress.cancel(trl("Cancelling…"))
                       }, enabled = state.isCancelable && !state.isCanceled)
        }
    }
}

@Composable
fun InstallProgress(
    channelState: ChannelState,
    tooltipPlacement: TooltipPlacement? = DefaultTooltipPlacement,
    onCancel: (FusEnums.UIGenerator) -> Unit
) {
    val i18n = LocalI18n.current
    val title = channelState.displayName(i18n)
    // The safe cast gives null for any state that is not Measurable, which selects the loader-only
    // branch below.
    val actionProgress = (channelState as? ChannelState.Measurable)?.progress
    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (actionProgress == null) {
            ToolboxLoader(tooltipPlacement = tooltipPlacement) {
                Text(title)
            }
        }
        else {
            // The flow's current value seeds the collected state, so the first frame shows the
            // real progress rather than a placeholder.
            val progress = actionProgress.value.collectAsState(actionProgress.value.value).value
            ToolboxLoader(
                progress = progress,
                tooltipPlacement = tooltipPlacement
            ) {
                Text(title)
                val state by actionProgress.state.collectAsState()
                Spacer(Modifier.width(2.5.unit))
                LinkButton(
                    i18n.tr("Cancel"),
                    {
                        actionProgress.cancel(trl("Cancelling…"))
                        // onCancel runs after the cancel request and always reports MOUSE as the
                        // source.
                        onCancel(FusEnums.UIGenerator.MOUSE)
                    },
                    enabled = state.isCancelable && !state.isCanceled
                )
            }
        }
    }
}
