/*
 * Renders the page of one remote dev-environment provider and supplies the effects and callbacks
 * it needs. GatewayProviderView shows one of two things: a replacement form page when the view
 * state has one, or a zebra-striped column holding the plugin-update notice, the collapsible
 * new-environment form and the environment list. Each environment's description is built through
 * rememberDescriptionWithControlsState, shown with DescriptionWithControls, and followed by a live
 * bandwidth line. Two effects tie state to composition: visibilityEffect marks the provider as
 * visible and shows the form, and closeablesEffect closes the given resources when the view leaves
 * composition. Provider errors are sent to a notifier task launched on the caller's coroutine
 * scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanMemorySize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.PluginUpdateAvailable
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

private fun sendProjectClickEvent(
    statisticsManager: StatisticsManager,
    remoteEnvironmentId: DevEnvironmentId?,
    project: FileSystemProjectViewState,
) {
    // A null environment id means the project is not remote, so no statistics event is logged at
    // all.
    if (remoteEnvironmentId == null) return
    // The lambda fills the vararg payload of the remote project-click counter from the environment
    // id and the project.
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
        projectClick(remoteEnvironmentId, project)
    }
}

@Composable
fun EnvironmentBandwidthIndicator(environmentViewState: RemoteEnvironmentViewState) {
    // The initial value null means nothing is drawn until the bandwidth flow emits its first
    // sample.
    val currentData by environmentViewState.bandwidthUsage.collectAsState(null)
    currentData?.let {
        // Shows upload speed per second and the upload total after Σ, then the same two values for
        // download; humanMemorySize formats each byte count.
        Text(
            "\u2191 ${humanMemorySize(it.upSpeedBytes)}/s \u03a3${humanMemorySize(it.upBytesTotal)}" +
                "    \u2193 ${humanMemorySize(it.downSpeedBytes)}/s \u03a3${humanMemorySize(it.downBytesTotal)}"
        )
    }
}

@Composable
private fun EnvironmentDescription(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    installedTools: List<InstalledToolViewState>,
    modifier: Modifier = Modifier,
    openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit,
    onRestartRequest: () -> Unit,
    onShowMoreInfoRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
        Column(
            modifier = modifier,
        ) {
            // The environment's own installed-tool list wins, and the installedTools argument is
            // used only when that list is null.
            val installedToolsList = environment.installedToolsViewStates ?: installedTools

            val descriptionState = rememberDescriptionWithControlsState(
                environmentDescription = environment.environmentDescription,
                i18n = i18n,
                installedTools = installedToolsList,
                environmentStatus = environmentStatus,
                environmentConfig = environment.environmentConfig,
                supportedTools = environment.supportedTools,
                onExtend = { lifespan ->
                    environment.environmentControls?.onExtend?.invoke(lifespan)
                },
                onShowMoreInfoRequest = onShowMoreInfoRequest,
                onRestartRequest = onRestartRequest,
                onToolClick = {
                    openEnvironment(GatewayEnvironmentTab.Overview, HighlightTarget("0" + it.tabId))
                },
            )

            DescriptionWithControls(
                descriptionState = descriptionState,
            )

            // Placed after the description, so traffic figures appear below the controls once data
            // arrives.
            EnvironmentBandwidthIndicator(environment)
        }
    }
}

@Composable
fun EnvironmentHintDescription(hint: EnvironmentHintViewState) {
    WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body3) {
        Column {
            val i18n = LocalI18n.current
            Text(hint.message)
            // Hints that don't need a restart show only their message; return@Column leaves the
            // Column lambda, not the whole function.
            if (!hint.restartToFix) return@Column

            // The badge is visible if either flag is set, and enqueued decides its look: with both
            // flags true it reads "Enqueued" in gray, and with only withHintBadge true it reads
            // "New configuration" in blue.
            AnimatedVisibility(visible = hint.withHintBadge || hint.enqueued) {
                Badge(
                    text = if (hint.enqueued) i18n.pgettext("badge text", "Enqueued") else i18n.gettext("New configuration"),
                    color = if (hint.enqueued) BadgeColor.GRAY else BadgeColor.BLUE,
                )
            }
        }
    }
}

private fun commonErrorNotifierHandler(
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
    error: Throwable,
) {
    // Notification runs asynchronously on the given scope, so the caller returns at once; the task
    // itself runs inside throughQueue.
    scope.launch {
        throughQueue {
            commonErrorNotifierForProviderTask(
                viewModel = viewModel,
                error = error,
                navigator = navigator,
            )
        }
    }
}

private fun environmentIdOf(it: RemoteEnvironmentViewState) = it.id.environmentId

// Environments not yet observed whose agent is connecting or disconnected.
private fun isUnobservedConnecting(
    observedIds: Set<Any?>,
    it: RemoteEnvironmentViewState,
): Boolean = !observedIds.contains(it.id.environmentId) && (it.agentState == StandardAgentState.Connecting || it.agentState == StandardAgentState.Disconnected)

private fun devEnvironmentIdOf(it: RemoteEnvironmentViewState) = it.id

/**
 * On dispose, each closeable in the list is closed in list order, and null entries are skipped.
 */
private fun DisposableEffectScope.closeablesEffect(closeables: List<Closeable?>): DisposableEffectResult = onDispose {
    closeables.forEach { it?.close() }
}

@Composable
private fun ColumnScope.GatewayProviderView(
    state: State<ProviderViewState>,
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
    newEnvironmentViewModel: GatewayUiPageViewModel,
    endAnimationExtension: () -> Unit,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectSectionViewModel?,
    toolListViewModelGetter: (DevEnvironmentId) -> ToolListViewModel?,
    extendedBusyState: MutableState<Boolean>,
    environmentListProxy: MutableState<List<RemoteEnvironmentViewState>>,
    highlightEnvironmentId: State<String?>,
) {
    // When a replacement page exists it takes over the whole view, and the early return keeps the
    // list, form and update notice out of composition.
    state.value.replacementPage?.let {
        GatewayUiForm(
            page = it,
            errorNotifier = commonErrorNotifierForProvider(
                scope = scope,
                viewModel = viewModel,
                navigator = navigator,
            ),
        )
        return
    }

    VerticalZebra(
        defaultSpacing = 1.unit,
    ) {
        PluginUpdateAvailable(
            plugin = state.value.plugin,
            onUpdate = remember(viewModel) {
                viewModel::updatePlugin
            },
        )

        CollapsibleNewEnvironmentForm(
            newEnvironmentViewModel = newEnvironmentViewModel,
            viewModel = viewModel,
            coroutineScope = scope,
            extendedBusy = extendedBusyState.value,
            endAnimationExtension = endAnimationExtension,
        )
        // The list reads the proxy state's current value, so updating the proxy recomposes the
        // list. A null highlight id means no environment is highlighted.
        EnvironmentsList(
            viewModel = viewModel,
            projectsViewModelGetter = projectsViewModelGetter,
            toolsViewModelGetter = toolListViewModelGetter,
            environmentList = environmentListProxy.value,
            highlightedEnvironment = highlightEnvironmentId
                .value
                ?.let {
                    HighlightedEnvironment(it)
                },
        )
    }
}

// Marks the provider as visible and shows the form while the view is in composition.
private fun DisposableEffectScope.visibilityEffect(
    viewModel: DevEnvironmentProviderViewModel,
    newEnvironmentViewModel: GatewayUiPageViewModel,
): DisposableEffectResult {
    // The provider is marked visible before the form is shown, and onDispose undoes the two steps
    // in reverse order: the form is hidden first, then visibility is cleared.
    viewModel.notifyProviderVisible(true)
    newEnvironmentViewModel.showForm()
    return onDispose {
        newEnvironmentViewModel.hideForm()
        viewModel.notifyProviderVisible(false)
    }
}
