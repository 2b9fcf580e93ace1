/*
 * Renders the new-environment form inside an island, merges several busy signals into one flag,
 * and surfaces the provider's extend hints, inline notifications and create/cancel buttons. Form
 * data, extend hints, notifications and the create action come from the provider view model's
 * state flow. Busy flags come from the page form's flows plus the caller's extendedBusyState. A
 * local pendingProgressNotification is written by the notification branch lower in the column and
 * read at its top. A right click opens a context menu that is built only outside the testing
 * environment.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.testing.LocalTestingEnvironment

/**
 * Collapsible island with the new-environment form; it gets an animated border while busy
 * (never in the testing environment) and opens a context menu on right click.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CollapsibleNewEnvironmentForm(
    viewModel: GatewayUiPageViewModel,
    providerViewModel: DevEnvironmentProviderViewModel,
    coroutineScope: CoroutineScope,
    extendedBusyState: Boolean,
    onCancel: () -> Unit,
    onInit: (() -> Unit)? = null,
    onDispose: (() -> Unit)? = null
) {
    val isTestingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val state = viewModel.pageWrapper
    // Both flows are collected as Compose state, so each emission recomposes this function.
    val isBusyRaw by state.form.isBusy().collectAsState()
    val isBusyCreating by state.form.isBusyCreatingNewEnvironment().collectAsState()
    // Example: raw and creating flags false but extendedBusyState true outside testing gives true;
    // inside the testing environment the result is always false.
    val isBusy = (isBusyRaw ||
            isBusyCreating ||
            extendedBusyState) && !isTestingEnvironment
    // Set to true by the right-click handler and handed to ContextMenuAction, which receives the
    // same state object.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val providerViewState by providerViewModel.state.collectAsState()
    Island(
        onRightClick(
            modifier = if (isBusy) Modifier.animatedBorder(cornerRadius = IslandCornerRadius) else Modifier,
            onClick = { contextMenuExpandedState.value = true }
        )
    ) {
        // Holds the progress banner shown at the top of the column; it survives recomposition and
        // is set or cleared by the notification branch below.
        var pendingProgressNotification: InlineNotificationState? by remember { mutableStateOf(null) }
        // While busy, the column is wrapped with runInBackground tied to the page form.
        Column(
            modifier = Modifier.wrapContentHeight()
            .then(if (!isBusy) Modifier else Modifier.runInBackground(state.form)),
        ) {
            // This is read before the notification branch assigns it, so a new value appears on
            // the recomposition that the later write schedules.
            pendingProgressNotification?.let {
                FormProgressNotification(
                    state = it,
                    action = {
                        coroutineScope.launch {
                            // The banner is cleared only after stop returns, so it stays visible
                            // while stopping is in progress.
                            state.form.stop()
                            pendingProgressNotification = null
                        }
                    }
                )
            }

            // The pair is destructured into forms and presets; the editable preset is the first
            // one flagged as a duplicate, or null if none is.
            providerViewState?.formsAndPresets?.let { (forms, presets) ->
                DevelopmentEnvironmentForm().show(
                    form = state.form,
                    formState = forms.form,
                    editablePreset = presets.presets.firstOrNull { it.isDuplicateExists }?.editablePreset,
                    formAction = { action ->
                        when (action) {
                            is FormUpdateErrorNotificationAction.ShowSubview -> {
                                // A ShowSubview action opens the logger page with params set to
                                // true; Dismiss and any other action are ignored here.
                                navigator.push(
                                    PageRoute(
                                        PageDescriptor<GlobalLoggerPageWrapper, EmptyPageState>(),
                                        GlobalLoggerPageWrapper.LoggerPageParams(true)
                                    )
                                )
                            }

                            is FormUpdateErrorNotificationAction.Dismiss -> {}

                            else -> {}
                        }
                    },
                    onPresetOverridden = { preset ->
                        viewModel.viewModel.handlePresetEditorAction(
                            PresetEditorAction.OpenPresetEditor(
                                preset.copy(
                                    isDuplicateExists = false
                                )
                            )
                        )
                    },
                )
            }

            (providerViewState?.form as? DevEnvironmentFormResultState.Success)?.provider?.extendHints?.forEach { hint ->
                AnimatedVisibility(
                    visible = providerViewState.showExtendHints &&
                            !extendedBusyState &&
                            providerViewState.formNotification == null,
                    modifier = Modifier.fillMaxWidth().align(Alignment.End),
                ) {
                    // Each hint gets its own divider and warning, shown only while extend hints
                    // are enabled, extendedBusyState is false and no form notification is present.
                    HorizontalDivider()

                    // The hour count picks the plural form and also fills the text, followed by
                    // the provider name, or its id when the name is null. Extend sends the hint's
                    // environment id as pluginId, and clearing sends HideExtendHint.
                    AlertNotification(
                        title = i18n.pluralize(
                            "ui.new.env.notification.extend.title.plural",
                            "ui.new.env.notification.extend.title.singular",
                            hint.canExtendByHours
                        ),
                        text = i18n.pluralize(
                            "ui.new.env.notification.extend.hours.plural",
                            "ui.new.env.notification.extend.hours.singular",
                            hint.canExtendByHours, hint.canExtendByHours, hint.provider.name ?: hint.provider.id
                        ),
                        severity = AlertNotificationSeverity.WARNING,
                        actionLabel = i18n.gettext(
                            "ui.new.env.notification.extend.extend.button"
                        ),
                        onClick = {
                            viewModel.viewModel.handleEnvFormAction(
                                DevEnvFormAction.ExtendEnvironmentItem(
                                    providerId = hint.provider.id,
                                    pluginId = hint.environment.id,
                                    extendForHours = hint.canExtendByHours
                                )
                            )
                        },
                        clearNotification = {
                            viewModel.viewModel.handleEnvFormAction(
                                DevEnvFormAction.HideExtendHint
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Decides the progress banner: no notification clears it, a notification without state
            // clears it only while extend hints are shown, and otherwise the notification's type
            // decides.
            providerViewState?.formNotification?.let { formNotification ->
                formNotification.notificationState?.let { inlineNotificationState ->
                    when (formNotification) {
                        is InlineFormNotification.InLineError -> {
                            // An error replaces any progress banner. Its own action is blanked,
                            // and clearing first dismisses the error notification and then cancels
                            // the pending action.
                            pendingProgressNotification = null
                            InlineErrorNotification(
                                inlineNotificationState.copy(action = {}),
                                performActionBeforeClear = {
                                    formNotification.errorNotification.action(
                                        FormUpdateErrorNotificationAction.Dismiss
                                    )
                                    viewModel.viewModel.handleEnvFormAction(DevEnvFormAction.CancelPendingAction)
                                },
                                modifier = Modifier
                                    .padding(start = 4.dp, end = 4.dp, bottom = 4.dp)
                            )
                        }

                        is InlineFormNotification.InlineProgressNotification -> {
                            // Progress notifications are not drawn here; the converted state is
                            // shown by the banner at the top of the column.
                            pendingProgressNotification = formNotification.toProgressNotification()
                        }

                        else -> {
                            // Other notification types are shown with their original action kept.
                            pendingProgressNotification = null
                            InlineErrorNotification(
                                inlineNotificationState,
                                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp).padding(horizontal = 4.dp)
                            )
                        }
                    }
                } ?: run {
                    // If extend hints are hidden, the current banner is left unchanged.
                    if (providerViewState.showExtendHints) {
                        pendingProgressNotification = null
                    }
                }
            } ?: run {
                // No form notification at all means no progress banner.
                pendingProgressNotification = null
            }

            // The paddings add up to 8dp on each side and 10dp at the bottom; SpaceBetween puts
            // cancel on the left and create on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp).padding(
                    bottom = 10.dp,
                    start = 4.dp,
                    end = 4.dp,
                ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    label = i18n.gettext("ui.home.page.cancel.action"),
                    onClick = onCancel
                )

                // This is reassigned on every composition, so the remembered value only carries
                // the last computed button.
                var button: ButtonState? by remember { mutableStateOf(null) }
                // Null unless the form result is Success, in which case only cancel is shown.
                // While busy, the button is disabled and shows loading. A click calls
                // triggerAction(null) in the caller's scope.
                button = (providerViewState?.form as? DevEnvironmentFormResultState.Success)?.provider?.let { provider ->
                    ButtonState(
                        label = i18n.gettext("ui.new.env.create.env.button.text"),
                        isEnabled = !isBusy,
                        isLoading = isBusy,
                        style = ENABLED_BUTTON_STYLE,
                        onClick = { coroutineScope.launch { provider.triggerAction(null) } },
                    )
                }
                button?.let { Button(it, showFocusedOutline = true) }
            }
        }

        // Keyed on the view state and the busy flag, so a dismissal by OK lasts only until either
        // of them changes.
        val showError = remember(providerViewState, extendedBusyState) {
            // Requires providerViewState to be non-null here; a null value throws.
            mutableStateOf(providerViewState!!.showMessageWindow && extendedBusyState)
        }
        // The dialog's dismiss handler does nothing, so only OK closes it.
        if (showError.value) {
            val errorMessage = "The selected Devfile declares environment variables that weren't passed into Toolbox. " +
                    "Please update the the Toolbox startup parameters and add the required values"
            ThemedAlertDialog(
                theme = Theme.dark(),
                text = errorMessage,
                onDismiss = {},
                onOK = {
                    showError.value = false
                }
            )
        }

        // In the testing environment the context menu, along with the onInit and onDispose
        // callbacks passed to it, is never composed.
        if (!isTestingEnvironment) {
            DumbAware {
                ContextMenuAction(
                    contextMenuExpandedState = contextMenuExpandedState,
                    onInit = onInit,
                    onDispose = onDispose,
                )
            }
        }
    }
}
