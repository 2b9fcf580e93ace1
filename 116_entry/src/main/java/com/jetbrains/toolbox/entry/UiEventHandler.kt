/*
 * Turns each incoming UI event into a screen change in the first shown navigable window, or into a
 * fallback action when the event kind has an orElse block. Most branches pass performOnFirstShown
 * a lambda that reads navigator.current.value and then calls navigate or back. Suspending
 * follow-up work is launched in listenerScope, so this handler does not wait for it. The Activate
 * branch does not use the window pool.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.utils.toDevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun handleUiEvent(
    event: UIEvent,
    listenerScope: CoroutineScope,
    navigableWindows: NavigableWindowsPool,
    snackbarManager: SnackbarManager,
    selfSettingsManager: SettingsManagerImpl,
    i18n: I18nManagerImpl,
) {
    when (event) {
        is UIEvent.ProxyCredentialsRequired -> listenerScope.launch {
            // Launched so the suspending credentials flow runs in listenerScope rather than inside
            // this call.
            proxyCredentialsRequired(snackbarManager, event, selfSettingsManager, navigableWindows)
        }

        is UIEvent.GatewayShowProvider -> navigableWindows
            .performOnFirstShown { navigator ->
                navigator.current.value
                    .let { screen -> screen as? Screen.GatewayProvider }
                    ?.takeIf { screen -> screen.providerId == DevEnvironmentProviderId(event.providerId) }
                    ?.refresh?.tryEmit(event.expandNewEnvForm != UIEvent.GatewayNewEnvFormExpansion.NotExpanded)

                // The refresh emit above happens before navigating and only when the current
                // screen already shows this provider; it emits false for NotExpanded and true for
                // every other expansion value.
                navigator.navigate(Screen.GatewayProvider(DevEnvironmentProviderId(event.providerId), event.expandNewEnvForm))

                // Started after navigate, so onGatewayProviderShown runs once the provider screen
                // has been requested.
                listenerScope.launch { onGatewayProviderShown(navigator) }
            }.orElse { listenerScope.launch { onNoWindowShown(event, selfSettingsManager) } }

        is UIEvent.GatewayShowPage -> navigableWindows
            .performOnFirstShown { navigator ->
                navigator.navigate(Screen.GatewayUiPage(DevEnvironmentProviderId(event.providerId), GatewayUiPageViewModel(event.page, i18n)))
            }

        is UIEvent.GatewayHidePage -> navigableWindows
            .performOnFirstShown { navigator ->
                val currentScreen = navigator.current.value
                // Goes back only when the page being hidden is the form currently on screen; a
                // hide for any other page leaves the navigation untouched.
                if (currentScreen is Screen.GatewayUiPage && currentScreen.pageModel.pageWrapper.form == event.page) {
                    navigator.back()
                }
            }

        is UIEvent.OpenLeftoversIDEDirectories -> navigableWindows
            .performOnFirstShown { navigator ->
                navigator.navigate(Screen.LeftoverIDEDirectories(event.devEnvironmentId?.toDevEnvironmentId()))
            }

        is UIEvent.OpenFrontendToolsCleanup -> navigableWindows
            .performOnFirstShown { navigator ->
                navigator.navigate(Screen.FrontendToolsCleanup)
            }

        is UIEvent.OpenSettings -> {
            val devEnvironmentId = event.devEnvironmentId?.toDevEnvironmentId()
            // The match is on the enum constant name, so a null or unknown name gives a null
            // highlight and the Settings tab; for example, "Troubleshooting" selects the Internal
            // tab.
            val highlight = FormFields.entries.firstOrNull { it.name == event.initialHighlightField }
            // The highlighted field decides which settings tab is opened
            val tab = when (highlight) {
                FormFields.Account -> SettingsTabs.Account
                FormFields.TroubleshootLogin -> SettingsTabs.Account
                FormFields.Troubleshooting -> SettingsTabs.Internal
                else -> SettingsTabs.Settings
            }
            navigableWindows.performOnFirstShown { navigator ->
                if (devEnvironmentId == null) {
                    // Tab and highlight are used only for app settings; the environment branch
                    // below opens its Settings tab and ignores both.
                    navigator.navigate(Screen.Settings(tab, highlight))
                } else {
                    navigator.navigate(Screen.GatewayEnvironment(devEnvironmentId, GatewayEnvironmentTab.Settings))
                }
            }.orElse {
                // With no shown window, an environment-specific request does nothing, and an
                // app-level request opens plain Screen.Settings() without the computed tab or
                // highlight.
                if (devEnvironmentId == null) listenerScope.launch {
                    performUiInitShowWindow(selfSettingsManager, Screen.Settings())
                }
            }
        }

        is UIEvent.GatewayShowEnvironment -> {
            val envId = DevEnvironmentId(DevEnvironmentProviderId(event.providerId), event.environmentId)
            navigableWindows
                .performOnFirstShown { navigator ->
                    val currentScreen = navigator.current.value
                    // Navigates only when another screen or another environment is on display, so
                    // a repeated event for the environment already shown changes nothing.
                    if (currentScreen !is Screen.GatewayEnvironment || currentScreen.devEnvironmentId != envId) {
                        navigator.navigate(Screen.GatewayEnvironment(envId))
                    }
                }.orElse {
                    listenerScope.launch {
                        // Launched because the fallback suspends, so this handler returns without
                        // waiting for it.
                        onGatewayEnvironmentShown(envId, selfSettingsManager)
                    }
                }
        }

        is UIEvent.Activate -> AppActivateRequestEntity.activateApp()
    }
}
