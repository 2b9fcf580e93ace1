/*
 * Draws one entry of a tool-version grid in Compose: a title row with the version name, release
 * date, an install button or "Installed" label and a menu; a details row with the build number or
 * the current channel state plus a Cancel link; and a bottom strip that is either blank space or a
 * progress bar. Which parts appear depends on whether the channel state counts as idle. A
 * Measurable state supplies the ActionProgress behind both the Cancel link and the determinate
 * progress bar. Hover is kept in a remembered MutableState that the hoverable callbacks toggle and
 * the background reads.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.displayName
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.HOVER_BACKGROUND
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit

/**
 * Reads the State's value; called during composition, so the caller recomposes when the sampled
 * progress changes.
 */
private fun progressValue(progress: State<Float>): Float {
    return progress.value
}

/**
 * No-op default used when the caller supplies no install callback.
 */
private fun defaultInstallAction(it: UIGenerator) {

}

/**
 * Reading the MutableState here during composition makes the background recompose when hover
 * toggles.
 */
private fun isHovered(hoveredState: MutableState<Boolean>) = hoveredState.value

private fun setHovered(
    hoveredState: MutableState<Boolean>,
    value: Boolean,
) {
    hoveredState.value = value
}

private fun defaultCancelAction(uiGenerator: UIGenerator) {
}

/**
 * Item callbacks receive UIGenerator.MOUSE because both the Install button and the Cancel link are
 * pointer clicks.
 */
@Composable
private fun GridItem(
    toolVersion: ToolVersionUiState,
    onItemCancel: (FusEnums.UIGenerator) -> Unit = ::defaultCancelAction,
    onItemInstall: (FusEnums.UIGenerator) -> Unit = ::defaultInstallAction,
) {
    val i18n = LocalI18n.current
    // A null state is treated the same as ChannelState.Idle, so an entry with no reported state
    // shows as idle.
    val isIdle = toolVersion.state == null || toolVersion.state is ChannelState.Idle
    // Installed counts only while idle, so the "Installed" label is hidden while an action runs on
    // an installed version.
    val isInstalled = isIdle && toolVersion.isInstalled
    val provider = toolVersion.buildNumber
    // Only a Measurable state yields an ActionProgress; any other non-idle state leaves this null
    // and gets an indeterminate bar and no Cancel link.
    val actionProgress: ActionProgress? = (toolVersion.state as? ChannelState.Measurable)?.progress

    val hoveredState = remember { mutableStateOf(false) }
    // Keying on hoveredState keeps the same lambda instances across recompositions, so hoverable
    // is not handed new callbacks each time.
    val onHover: () -> Unit = remember(hoveredState) { { setHovered(hoveredState, true) } }
    val onLeave: () -> Unit = remember(hoveredState) { { setHovered(hoveredState, false) } }

    Column(
        modifier = Modifier
            .hoverable(onEnter = onHover, onExit = onLeave)
            .background(color = if (isHovered(hoveredState)) HOVER_BACKGROUND.current else Color.Transparent)
            .fillMaxWidth()
    ) {
        Spacer(Modifier.height(13.dp))
        // Title block
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 3.unit)
                .padding(horizontal = APP_HORIZONTAL_PADDING)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = toolVersion.versionName,
                modifier = Modifier
                    .padding(end = 0.25.unit)
                    .weight(1f),
                fontWeight = FontWeight.Medium
            )

            // The release date is shown only when idle, and only if the version has one.
            if (isIdle) {
                toolVersion.released?.let { dateTime ->
                    SecondaryText(
                        text = i18n.trd(dateTime),
                        modifier = Modifier.width(14.unit),
                        style = MaterialTheme.typography.body2,
                    )
                }
            }

            Box(contentAlignment = Alignment.Center) {
                // Install is enabled only for an idle version that is not installed; for example,
                // an idle installed version gets a disabled, invisible button.
                val installEnabled = isIdle && !isInstalled
                Button(
                    text = i18n.tr("Install"),
                    onClick = remember(onItemInstall) { { onItemInstall(UIGenerator.MOUSE) } },
                    modifier = if (installEnabled) {
                        // The test tag carries the build number and is attached only while the
                        // button is enabled.
                        Modifier
                            .alpha(1f)
                            .testTag("button ${provider}")
                    } else {
                        // The button stays composed at zero alpha so the Box keeps the button's
                        // size and the row does not shift when it hides.
                        Modifier.alpha(0f)
                    },
                    enabled = installEnabled
                )

                // The label is centered in the same Box, in the space left by the invisible
                // button.
                if (isInstalled) {
                    SecondaryText(
                        text = i18n.trc("Label indicating the version is already installed", "Installed"),
                        style = MaterialTheme.typography.body2
                    )
                }
            }
            Spacer(Modifier.width(0.25.unit))
            // The menu gets the same install callback as the button.
            GridMenu(toolVersion, onItemInstall)
        }

        Spacer(Modifier.height(0.5.dp))

        // Details block
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 2.unit)
                .padding(horizontal = APP_HORIZONTAL_PADDING)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body2
            ) {
                if (isIdle) {
                    SecondaryText(text = provider)
                } else {
                    // state is non-null here because isIdle is true whenever state is null.
                    SecondaryText(
                        text = toolVersion.state!!.displayName(i18n),
                        modifier = Modifier.padding(end = 0.5.unit).weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    if (actionProgress != null) {
                        // Collecting the progress state recomposes the link when cancelability
                        // changes; it stays enabled only while the action is cancelable and not
                        // yet canceled.
                        val progressStateFlow = actionProgress.state.collectAsState()
                        LinkButton(
                            text = i18n.tr("Cancel"),
                            onClick = {
                                actionProgress.cancel(trl("Cancelling…"))
                                onItemCancel(FusEnums.UIGenerator.MOUSE)
                            },
                            enabled = progressStateFlow.value.isCancelable && !progressStateFlow.value.isCanceled
                        )
                    }
                }
            }
        }

        // The spacer matches the 2-unit height of the progress row, so the item keeps the same
        // height whether or not a bar is shown.
        if (isIdle) {
            Spacer(Modifier.height(2.unit))
        } else {
            Row(
                modifier = Modifier
                    .height(2.unit)
                    .padding(horizontal = APP_HORIZONTAL_PADDING)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                val progressModifier = Modifier
                    .padding(top = 0.5.unit)
                    .height(3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .fillMaxWidth()

                // With no measurable progress, the bar runs in indeterminate mode.
                if (actionProgress == null) {
                    LinearProgressIndicator(modifier = progressModifier)
                } else {
                    // sample(100) lets through at most one progress value per 100 ms, and the
                    // current value is used as the first value. Keying remember on actionProgress
                    // rebuilds the sampled flow only when the progress object changes.
                    val progress = remember(actionProgress) { actionProgress.value.sample(100) }.collectAsState(actionProgress.value.value)
                    // The Animatable starts at the first sampled value and is not keyed, so it
                    // keeps its value across recompositions.
                    val smoothProgressAnimation = remember { Animatable(progressValue(progress)) }
                    // Each new sampled value restarts the effect and cancels any running
                    // animation. For example, a jump from 0.2 to 0.5 animates from the bar's
                    // current position toward 0.5 instead of snapping.
                    LaunchedEffect(progressValue(progress)) {
                        smoothProgressAnimation.animateTo(progressValue(progress), ProgressIndicatorDefaults.ProgressAnimationSpec)
                    }
                    LinearProgressIndicator(
                        progress = smoothProgressAnimation.value,
                        modifier = progressModifier
                    )
                }
            }
        }
    }

}
