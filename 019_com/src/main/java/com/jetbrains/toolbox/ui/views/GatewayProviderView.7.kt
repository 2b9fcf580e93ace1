package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.getFusId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Composable
internal fun GatewayProviderView(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (envId: DevEnvironmentId) -> ProjectListViewModel?,
    toolListViewModelGetter: (envId: DevEnvironmentId) -> StateFlow<List<InstalledToolViewState>>?,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
) {
    val scope = rememberCoroutineScope()

    var currentPluginVersion by remember { mutableStateOf<BuildNumber?>(null) }
    val state by viewModel.providerViewState.collectAsState()

    // Without a new-environment page, nothing is rendered at all.
    val newEnvironmentViewModel = remember(state.newEnvironmentPage) {
        state.newEnvironmentPage?.let { GatewayUiPageViewModel.getInstance(it, viewModel) }
    } ?: return

    var extendedBusyState by remember { mutableStateOf(false) }
    val newEnvironmentFormBusyCreating by newEnvironmentViewModel.isBusyCreating.collectAsState()
    val highlightEnvironmentId by viewModel.highlightedEnvironmentId.collectAsState()

    var environmentListProxy by remember { mutableStateOf(state.environments) }

    // A changed version invalidates the environments observed so far.
    if (currentPluginVersion != state.minSupportedBackendVersion) {
        currentPluginVersion = state.minSupportedBackendVersion
        // When not busy creating, the line further down refills the list in the same pass. The
        // empty list only lasts while creation is in progress.
        environmentListProxy = emptyList()
    }

    val observedIds = remember(environmentListProxy) {
        environmentListProxy.map { it.id.environmentId }.toSet()
    }

    // Environments that were not shown before and are not connected yet.
    val pendingEnvironments = remember(state.environments, observedIds) {
        state.environments.filter {
            !observedIds.contains(it.id.environmentId) &&
                (it.agentState == StandardAgentState.Connecting || it.agentState == StandardAgentState.Disconnected)
        }
    }

    // One connection watch is opened for each pending environment. A new pending list opens a new
    // set, and the previous set is closed by the effect below.
    val closeables = remember(pendingEnvironments) {
        pendingEnvironments.map { it.id }.map { viewModel.watchConnection(it) }
    }

    // Keyed on closeables, so the old watches close whenever the set is replaced, and all of them
    // close when the view leaves composition.
    DisposableEffect(closeables) {
        onDispose {
            closeables.forEach { it.close() }
        }
    }

    // While the new-environment form is creating, the shown list stays frozen, so an environment
    // that appears mid-creation is shown only once creation ends. Any environment added in that
    // window is missing from observedIds and is treated as pending below.
    if (!newEnvironmentFormBusyCreating) {
        environmentListProxy = state.environments
    }

    // Visibility and the form are paired: a change of either key hides the old form and reports
    // invisible before the new one is shown.
    DisposableEffect(viewModel, newEnvironmentViewModel) {
        viewModel.notifyProviderVisible(true)
        newEnvironmentViewModel.showForm()

        onDispose {
            newEnvironmentViewModel.hideForm()
            viewModel.notifyProviderVisible(false)
        }
    }

    Column {
        CollapsibleNewEnvironmentForm(
            viewModel = newEnvironmentViewModel,
            providerViewModel = viewModel,
            coroutineScope = scope,
            extendedBusyState = extendedBusyState,
            onCancel = { extendedBusyState = false },
            onInit = { extendedBusyState = true },
            onDispose = { extendedBusyState = false },
        )
        // An empty list means NoEnvironments is shown, even while state.environments is non-empty
        // during a frozen creation.
        if (environmentListProxy.isEmpty()) {
            NoEnvironments(state)
        } else {
            EnvironmentsList(
                viewModel,
                projectsViewModelGetter,
                toolListViewModelGetter,
                environmentListProxy,
                highlightEnvironmentId,
            )
        }
    }
}

internal fun commonErrorNotifierForProvider(
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
): (Throwable) -> Unit = { error ->
    scope.launch {
        viewModel.notifyError(error, navigator)
    }
}

internal fun sendProjectClickEvent(remoteEnvironmentId: DevEnvironmentId, project: FileSystemProjectViewState) {
    FusFieldDescriptions.RemoteDevProjectClickEvent.logVararg {
        pluginId = remoteEnvironmentId.providerId.getFusId()
        environmentId = remoteEnvironmentId.environmentId
        this.project = project.projectId
        source = FusEnums.UISource.REMOTE_PROVIDER_VIEW
    }
}
