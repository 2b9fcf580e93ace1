package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.formatting.humanMemorySize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

// Project clicks are only reported for remote environments.
private fun sendProjectClickEvent(
    statisticsManager: StatisticsManager,
    remoteEnvironmentId: DevEnvironmentId?,
    project: FileSystemProjectViewState,
) {
    if (remoteEnvironmentId == null) return
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
        logRemoteProjectClick(remoteEnvironmentId, project, this)
    }
}

@Composable
fun EnvironmentBandwidthIndicator(environmentViewState: RemoteEnvironmentViewState) {
    // Until the flow first emits, the value is null and no indicator is drawn.
    val bandwidthUsageData = environmentViewState.bandwidthUsage.collectAsState(initial = null)

    // Shows speed and total per direction, e.g. "↑ 1 KB/s Σ5 MB    ↓ …", with four spaces
    // separating upload from download.
    bandwidthUsageData.value?.let { millieuData: RemoteEnvironmentBandwidthUsageViewState ->
        Text(
            text = "↑ ${humanMemorySize(millieuData.upSpeedBytes)}/s Σ${humanMemorySize(millieuData.upBytesTotal)}    " +
                    "↓ ${humanMemorySize(millieuData.downSpeedBytes)}/s Σ${humanMemorySize(millieuData.downBytesTotal)}"
        )
    }
}


@Composable
internal fun EnvironmentDescription(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    installedTools: List<InstalledToolViewState>,
    modifier: Modifier = Modifier,
    openEnvironment: (tab: GatewayEnvironmentTab, highlight: HighlightTarget) -> Unit,
    onRestartRequest: () -> Unit,
    onShowMoreInfoRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
        // Only an Error description yields error text. An EnvironmentError supplies its own
        // localized message, while any other throwable is shown by its class simple name, e.g.
        // "Fatal error: IOException".
        val errorDescription = (environment.description as? EnvironmentDescription.Error)?.error?.let { error ->
            val localized: LocalizableString? = if (error is EnvironmentError) {
                error.localized
            } else {
                trl("Fatal error: {{exception}}", "exception" to error.javaClass.simpleName)
            }
            localized
        }?.localize(i18n)
        // The state is seeded once and not re-keyed, so later description changes reach it only
        // through the effect launched below, which receives this same state holder.
        val description = remember { mutableStateOf(errorDescription ?: environment.description.description?.localize(i18n)) }
        // A null or empty description hides the details panel.
        val visible: Boolean = !description.value.isNullOrEmpty()
        EnvironmentBandwidthIndicator(environment)
        // The caller's modifier is applied to each of the three animated sections, not to a shared
        // container.
        FadeInOut(
            visible = visible,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition(),
            exit = defaultVerticalShrinkTransition(),
        ) {
            EnvironmentDescriptionDetails(
                environment,
                i18n,
                description,
                onShowMoreInfoRequest,
                onRestartRequest,
            )
        }

        // Only tools that are idle and whose update is ready to apply are listed. The panel also
        // needs an active connection.
        val updates = installedTools.filter { it.updateItem?.isReadyToApply == true && it.isIdle }
        FadeInOut(
            visible = updates.isNotEmpty() && environmentStatus.isActive,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition(),
            exit = defaultVerticalShrinkTransition(),
        ) {
            EnvironmentDescriptionUpdates(updates, i18n, openEnvironment)
        }

        FadeInOut(
            visible = environment.lowResourcesWarning,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition(),
            exit = defaultVerticalShrinkTransition(),
        ) { _ ->
            EnvironmentLowResources(i18n, openEnvironment)
        }

        // The effect restarts, cancelling the running one, whenever environment.description
        // changes, and it is handed the error text computed in this composition.
        @Suppress("CognitiveComplexMethod")
        LaunchedEffect(environment.description) {
            EnvironmentDescriptionEffect(errorDescription, environment, i18n, description)
        }
    }
}


@Composable
fun EnvironmentHintDescription(hint: EnvironmentHintViewState) {
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body3) {
        Text(text = hint.description, modifier = Modifier.testTag("Hint"))
    }
}

val HintItemBorderColor = ThemeColor(CrystalPalette.Grays.black12, CrystalPalette.Grays.white12)
