/*
 * Routes each UI event to its handler. Proxy-credential and in-app notification events run in
 * coroutines launched in listenerScope, so this function returns without waiting for them.
 * Gateway, leftover-directory and settings events change the navigator directly on the calling
 * thread.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.utils.toDevEnvironmentId
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun handleUiEvent(
    event: UIEvent,
    listenerScope: CoroutineScope,
    ui: ToolboxUi,
    snackbarManager: SnackbarManager,
    selfSettingsManager: SettingsManagerImpl,
) {
    when (event) {
        is UIEvent.ProxyCredentialsRequired -> {
            listenerScope.launch {
                requestProxyCredentials(
                    snackbarManager = snackbarManager,
                    event = event,
                    selfSettingsManager = selfSettingsManager,
                    ui = ui,
                )
            }
        }

        is UIEvent.InAppNotification -> {
            listenerScope.launch {
                showInAppNotification(
                    snackbarManager = snackbarManager,
                    event = event,
                )
            }
        }

        is UIEvent.GatewayShowProvider -> {
            val currentPage = ui.navigator.current.value
            // If this provider's page is already current, it is popped first so that the
            // navigation below replaces it instead of stacking a second copy. A different
            // provider's page is simply pushed on top.
            if (currentPage is Screen.GatewayProvider && currentPage.providerId.value == event.providerId) {
                ui.navigator.back()
            }

            ui.navigator.navigate(Screen.GatewayProvider(providerId = DevEnvironmentProviderId(event.providerId),
                dropFilters = null))
        }

        is UIEvent.GatewayShowPage -> {}

        is UIEvent.GatewayHidePage -> {
            // Pops whatever screen is current, with no check that it is a gateway page.
            ui.navigator.back()
        }

        is UIEvent.OpenLeftoversIDEDirectories -> {
            // The safe call lets a missing devEnvironmentId pass through as null instead of being
            // converted.
            ui.navigator.navigate(Screen.LeftoverIDEDirectories(event.devEnvironmentId?.toDevEnvironmentId()))
        }

        is UIEvent.OpenSettings -> {
            // As with leftovers, a null id is passed to the settings screen unchanged.
            ui.navigator.navigate(Screen.Settings(selectedEnvironment = event.devEnvironmentId?.toDevEnvironmentId()))
        }
    }
}
