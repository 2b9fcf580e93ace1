/*
 * Builds the collapsible new-environment form on a provider page, plus helpers for the loading
 * row, opening an environment and tracking which environments are visible.
 * collapsibleNewEnvironmentFormContent reads the provider state to choose whether the form is
 * enabled and expanded. It hands CollapsibleColumn a title row, a normal-weight custom row built
 * by newEnvironmentPageContent, and a footer in which newEnvironmentFormBody renders
 * GatewayUiForm. Expanding or collapsing the form is routed back to the provider view model, and
 * the remaining helpers call the highlight controller, the navigator or the view model directly.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.MORE_ICON_SIZE
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.UiPageWrapper
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Reads the state's value. Because callers read it during composition, Compose tracks the read and
 * recomposes them when the provider state changes.
 */
private fun currentProviderState(state: State<ProviderViewState>): ProviderViewState {
  return state.value
}


@Composable
private fun newEnvironmentPageContent(
  accountDropdownField: AccountDropdownField?,
  i18n: I18n,
  customContentHeight: Float,
  contextMenuExpandedState: MutableState<Boolean>,
  providerViewState: State<ProviderViewState>,
  row: RowScope,
) {
  // Overrides LocalTextStyle only for the inner content, so its text uses FontWeight.Normal
  // instead of an inherited bold style. The with(row) wrapper only gives access to the row scope
  // and does not change the copied style.
  CompositionLocalProvider(
    LocalTextStyle provides with(row) {
      LocalTextStyle.current.copy(fontWeight = FontWeight.Normal)
    },
  ) {
    newEnvironmentPageInner(
      accountDropdownField,
      i18n,
      customContentHeight,
      contextMenuExpandedState,
      providerViewState,
    )
  }
}
/**
 * Returns the state's current value; isBusyCreating below does the same.
 */
private fun isBusyRaw(state: State<Boolean>): Boolean {
  return state.value
}

private fun isBusyCreating(state: State<Boolean>): Boolean {
  return state.value
}


@Composable
private fun newEnvironmentFormBody(
  viewModel: GatewayUiPageViewModel,
  coroutineScope: CoroutineScope,
  providerViewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator,
  onCancel: () -> Unit,
  extendedBusyState: Boolean,
  onInit: () -> Unit,
  onDispose: () -> Unit,
  collapsibleColumnScope: CollapsibleColumnScope,
) {
  // The error notifier is built from the coroutine scope, provider view model and navigator, so
  // form errors are reported through the provider's shared notifier. The empty
  // leftFooterButtonsContent adds no buttons on the footer's left side.
  with(collapsibleColumnScope) {
    GatewayUiForm(
      viewModel = viewModel,
      showError = commonErrorNotifierForProvider(coroutineScope,
                                                 providerViewModel,
                                                 navigator),
      executeAction = onCancel,
      isExternallyBusy = extendedBusyState,
      onCancelSubmit = onCancel,
      onInit = onInit,
      onDispose = onDispose,
      leftFooterButtonsContent = {},
    )
  }
}

@Composable
private fun collapsibleNewEnvironmentFormContent(
  viewState: UiPageWrapper,
  i18n: I18n,
  isBusy: Boolean,
  providerViewModel: DevEnvironmentProviderViewModel,

  providerViewState: State<ProviderViewState>,
  contextMenuExpandedState: MutableState<Boolean>,

  viewModel: GatewayUiPageViewModel,
  coroutineScope: CoroutineScope,
  navigator: Navigator,
  onCancel: () -> Unit,
  extendedBusyState: Boolean,
  onInit: () -> Unit,
  onDispose: () -> Unit,
  boxScope: BoxScope,
) {
  with(boxScope) {
    // Read once per composition and captured by the customContent lambda below, so the custom row
    // sees the field from this composition.
    val accountDropdownField: AccountDropdownField? = currentProviderState(providerViewState).accountDropdownField

    val customContentHeight = MORE_ICON_SIZE
    // Collecting the title flow as state recomposes this form whenever the title changes. The same
    // titleState feeds both the title row and the localized closeDescription.
    val titleState = viewState.title.collectAsState()
    CollapsibleColumn(
      titledViaRow = { formTitleRow(i18n, titleState, this) },
      closeDescription = formTitle(titleState).localize(i18n),
      isFormEnabled = currentProviderState(providerViewState).canCreateNewEnvironment && !isBusy,
      isExpandedRemAPI = currentProviderState(providerViewState).newEnvironmentPageExpanded,
      toggleExpand = remember(providerViewModel) { {
        providerViewModel.toggleNewEnvironmentForm()
      } },
      padding = PaddingValues(1.unit, 0.5.unit, 0.5.unit, 0.5.unit),
      formBgColor = CrystalPalette.General.primaryText.current,
      formTitleStyle = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
      customContent = { newEnvironmentPageContent(accountDropdownField,
                                                  i18n,
                                                  customContentHeight,
                                                  contextMenuExpandedState,
                                                  providerViewState,
                                                  this) },
      footerContent = {
        newEnvironmentFormBody(viewModel,
                               coroutineScope,
                               providerViewModel,
                               navigator,
                               onCancel,
                               extendedBusyState,
                               onInit,
                               onDispose,
                               this)
      },
    )
  }
}

@Composable
private fun indicatorLoadingForm(
  i18n: I18n,
  providerViewState: State<ProviderViewState>,
  row: RowScope,
) {
  with(row) {
    // Spinner of two units, tinted with the current content color at the current content alpha,
    // drawn with a 1dp stroke.
    CircularProgressIndicator(Modifier.size(2.unit),
                              LocalContentColor.current.copy(LocalContentAlpha.current),
                              1.dp)

    // The label comes from the provider state and is localized with the same I18n used by the rest
    // of the form.
    Text(currentProviderState(providerViewState).loadingEnvironmentsDescription.localize(i18n))
  }
}


private fun onHighlightAndOpen(
  highlightController: HighlightController,
  navigator: Navigator,
  environment: RemoteEnvironmentViewState,
  selectedTab: GatewayEnvironmentTab?,
  highlightTarget: HighlightTarget?,
) {
  // A highlight is requested only when a target is given, and always before navigation starts.
  highlightTarget?.let(highlightController::request)
  // A null tab opens the environment screen on the Tools tab.
  navigator.navigate(Screen.GatewayEnvironment(environment.id, selectedTab ?: GatewayEnvironmentTab.Tools))
}

/** Marks the environment as visible while the effect is active and releases it on dispose. */
private fun DisposableEffectScope.visibleEnvironmentEffect(
  viewModel: DevEnvironmentProviderViewModel,
  environment: RemoteEnvironmentViewState,
): DisposableEffectResult {
  // One lifetime is taken each time the effect runs. Compose disposes the previous run before
  // starting a new one, so closing the lifetime in onDispose never leaves two notifications open
  // for one effect.
  val lifetime = viewModel.notifyEnvironmentVisible(environment.id)
  return onDispose {
    lifetime.close()
  }
}
