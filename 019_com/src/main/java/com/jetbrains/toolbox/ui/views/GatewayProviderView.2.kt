package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MORE_ICON_SIZE
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette

// Builds the collapsible form used to create a new environment: it reads the busy and
// provider state, keeps the context-menu state, and lays out the island with its header and body.
@Composable
private fun CollapsibleNewEnvironmentForm(
    viewModel: GatewayUiPageViewModel,
    providerViewModel: DevEnvironmentProviderViewModel,
    coroutineScope: CoroutineScope,
    extendedBusyState: Boolean,
    onCancel: () -> Unit,
    onInit: (() -> Unit)? = null,
    onDispose: (() -> Unit)? = null,
) {
    val testingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val pageWrapper = viewModel.pageWrapper
    // Either form busy flag, or the caller's `extendedBusyState`, turns on the animated border and
    // locks the header.
    val isBusyRaw by pageWrapper.form.isBusy().collectAsState()
    val isBusyCreating by pageWrapper.form.isBusyCreatingNewEnvironment().collectAsState()
    // The busy border is never animated in the testing environment.
    val showBusyLoader =
        (isBusyRaw || isBusyCreating ||
                extendedBusyState) && !testingEnvironment

    // Kept across recompositions; a right-click on the island sets it, and it is handed to the
    // header's context menu, which owns collapsing it.
    val isContextMenuExpanded = remember { mutableStateOf(false) }
    val providerViewState by providerViewModel.state.collectAsState()

    Island(modifier = Modifier
        .then(
            if (showBusyLoader) {
                Modifier.animatedBorder(cornerRadius = IslandCornerRadius)
            } else {
                // Adding a bare `Modifier` leaves the chain unchanged, so the island keeps its
                // usual border when idle.
                Modifier
            }
        )
        .onRightClick(onClick = { isContextMenuExpanded.value = true })
    ) {
        val accountsDropdown = providerViewState.accountDropdownField
        // Sizing the account button to `MORE_ICON_SIZE` keeps the header row at the height of the
        // icon buttons.
        val customContentHeight = MORE_ICON_SIZE
        val title by pageWrapper.title.collectAsState()
        // The header can't be toggled while any busy signal is on, or while the provider state
        // forbids creating an environment.
        CollapsibleColumn(
            title = title.localize(i18n),
            leading = { Text(title.localize(i18n)) },
            enabled = providerViewState.canCreateNewEnvironment && !showBusyLoader,
            expandedState = providerViewState.newEnvironmentPageExpanded,
            headerPadding = PaddingValues(
                start = 1.unit,
                top = 0.5.unit,
                end = 0.5.unit,
                bottom = 0.5.unit,
            ),
            backgroundColor = CrystalPalette.General.primaryText.current,
            titleTextStyle = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
            onHeaderToggle = { providerViewModel.toggleNewEnvironmentForm() },
            headerContent = {
                AccountDropdownButton(
                    modifier = Modifier.height(customContentHeight),
                    buttonTitle = when {
                        // A button value set by the view model always wins over the labels derived
                        // from the list.
                        accountsDropdown.accountDropdownButtonValue != null -> accountsDropdown.accountDropdownButtonValue
                        // A null or blank account name counts as missing, so the prompt asking the
                        // user to select an account shows when no entry has a real name. An empty
                        // list also shows this prompt, because `all` is true on an empty list.
                        accountsDropdown.accountsDropdownList.all { it.accountName?.isBlank() != false } -> i18n.localize(
                            "model.gateway.dialog.newEnv.selectAccount"
                        )

                        else -> i18n.localize("model.gateway.accounts.account.dropdownButton.default")
                    },
                    accountDropdownList = accountsDropdown.accountsDropdownList,
                    loadingInProgress = providerViewState
                        .accountDropdownButtonLoading,
                    reloginAccountIds = providerViewState.reloginAccountIds,
                    providersList = accountsDropdown.providersList,
                    enabled = !accountsDropdown.disabled,
                )
                ContextMenu(isExpanded = isContextMenuExpanded,
                    leftMarginProvider = {
                        minProviderMargin()
                    }) {
                }
            },
            content = {
                NewEnvironmentForm(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    providerViewModel = providerViewModel,
                    navigator = navigator,
                    onCancel = onCancel,
                    extendedBusyState = extendedBusyState,
                    onInit = onInit,
                    onDispose = onDispose,
                )
            },
        )
    }
}
