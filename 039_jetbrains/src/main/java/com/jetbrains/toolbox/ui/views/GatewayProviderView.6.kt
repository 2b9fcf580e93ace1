/*
 * Renders one dev-environment provider's page. GatewayProviderView collects the provider view
 * model's UI state and, once content exists, places GatewayProviderViewContent under a main header
 * that also gets the self-update, refresher and provider-selector view models. Remembered Compose
 * state holds the plugin build number, a busy flag copied from the view model, the id of a newly
 * created environment to highlight, and a copy of the environment list that the content writes
 * back through a callback. CollapsibleNewEnvironmentForm builds the header of the new-environment
 * form: a localized title, an optional account dropdown, and either a provider action menu or a
 * spacer.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ContentViewModel
import com.jetbrains.toolbox.viewmodel.DataPage
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProjectViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.ToolInstallViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.channels.ReceiveChannel

@Composable
fun GatewayProviderView(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (RemoteEnvironmentViewState) -> ReceiveChannel<DataPage<out ProjectViewModel>>,
    toolListViewModelGetter: (ProjectViewModel) -> ReceiveChannel<DataPage<out ToolInstallViewModel>>,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    applicationsRefresher: ApplicationsRefresher,
) {
    // Collecting uiState as Compose state makes the whole view recompose on each new provider
    // state.
    val state by viewModel.uiState.collectAsState()

    // Nothing to show until the provider has delivered its content
    if (state.content == null) {
        return
    }

    // Stays null until the effect below returns, so anything reading it must accept a missing
    // version.
    var currentPluginVersion by remember { mutableStateOf<BuildNumber?>(null) }
    // Keyed on Unit, so onBuildVersion is called once each time this view enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        currentPluginVersion = BuildNumber.fromString(viewModel.onBuildVersion())
    }

    // Starts as busy and is overwritten by the effect below with the current isBusy value right
    // after the first composition.
    var extendedBusyState by remember { mutableStateOf(true) }

    val scope = rememberCoroutineScope()
    val newEnvironmentFormBusyCreating by viewModel.isBusy.collectAsState()
    // Restarts whenever isBusy changes and copies the new value into extendedBusyState.
    LaunchedEffect(newEnvironmentFormBusyCreating) {
        extendedBusyState = newEnvironmentFormBusyCreating
    }

    // Null until environmentCreated emits, so no environment is highlighted at first.
    val highlightEnvironmentId by viewModel.environmentCreated.collectAsState(null)

    // Remembered, so the list survives recomposition; the content replaces it through
    // onEnvironmentsChange.
    var environmentListProxy by remember { mutableStateOf(emptyList<RemoteEnvironmentViewState>()) }

    val navigator = LocalNavigator.current

    // The generic argument is not checked at runtime; content that is not a ContentViewModel fails
    // here with a ClassCastException.
    val newEnvironmentViewModel =
        (state.content as ContentViewModel<GatewayUiPageViewModel>).contentVm
    var isInAnimationWhenAnimationsAreDisabled by remember {
        mutableStateOf(false)
    }

    // Passed to the content as a callback that clears the animation flag.
    fun endAnimationExtension() {
        isInAnimationWhenAnimationsAreDisabled = false
    }

    GatewayViewWithMainHeader(
        ViewTitle(notr(state.name)),
        selfUpdates,
        applicationsRefresher,
        providerSelectorViewModel,
        state.backgroundColors,
    ) {
        // The content receives the extended busy flag, not isBusy directly, along with the
        // remembered list and the highlight id.
        GatewayProviderViewContent(
            state = state,
            scope = scope,
            viewModel = viewModel,
            navigator = navigator,
            newEnvironmentViewModel = newEnvironmentViewModel,
            endAnimationExtension = ::endAnimationExtension,
            projectsViewModelGetter = projectsViewModelGetter,
            toolListViewModelGetter = toolListViewModelGetter,
            isBusy = extendedBusyState,
            environments = environmentListProxy,
            onEnvironmentsChange = { environmentListProxy = it },
            highlightEnvironmentId = highlightEnvironmentId,
        )
    }
}

/**
 * Reads the same uiState as GatewayProviderView, so its action menu follows the provider's current
 * actions.
 */
@Composable
private fun CollapsibleNewEnvironmentForm(
    viewModel: DevEnvironmentProviderViewModel,
    newEnvironmentViewModel: GatewayUiPageViewModel,
    accountDropdownField: AccountDropdownField?,
    i18n: I18n,
    customContentHeight: Dp,
) {
    val providerViewState by viewModel.uiState.collectAsState()
    // Remembered here and handed to ItemMenu, so the menu stays open or closed across
    // recompositions.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val title by newEnvironmentViewModel.title.collectAsState()
    CollapsibleColumn(
        title = { Text(title.localize(i18n)) },
        headerActions = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Actions are a separate flow inside the state, so a change to them recomposes
                // only this row.
                val actions by providerViewState.actions.collectAsState()
                if (accountDropdownField != null) {
                    // Label and logout handler are both observed, so the dropdown updates when the
                    // account changes.
                    val label by accountDropdownField.labelState.collectAsState()
                    val onLogOut by accountDropdownField.onLogOutRequestState.collectAsState()
                    AccountDropdown(label.localize(i18n), onLogOut)
                }
                // Keep the header height stable when there is no action menu
                if (actions.isEmpty()) {
                    Spacer(Modifier.height(customContentHeight))
                } else {
                    // Each provider action becomes a menu item through asMenuItem using the same
                    // i18n.
                    ItemMenu(
                        i18n.tr("Provider actions"),
                        actions.map { action -> action.asMenuItem(i18n) },
                        expandedState = contextMenuExpandedState,
                    )
                }
            }
        },
    )
}
