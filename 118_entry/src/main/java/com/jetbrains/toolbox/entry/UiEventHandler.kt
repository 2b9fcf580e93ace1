/*
 * Routes each incoming UIEvent to the window layer. Most branches act through
 * navigableWindows.performOnFirstShown, casting the window it hands over to Navigator and pushing
 * a Screen built from the event's fields. Some branches attach an orElse block that launches a
 * fallback coroutine on listenerScope. Proxy credentials and the fallbacks run in launched
 * coroutines, while Activate calls the activation entity directly.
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
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared scope, window pool, snackbar, settings and i18n services that the event
 * branches pass on to helper calls and screens.
 */
class UiEventHandler(
    private val listenerScope: CoroutineScope,
    private val navigableWindows: NavigableWindowsPool,
    private val snackbarManager: SnackbarManager,
    private val selfSettingsManager: SettingsManagerImpl,
    private val i18n: I18nManagerImpl
) {
    /**
     * Although this is a suspend function, the coroutines it launches are not joined, so it can
     * return before their work finishes.
     */
    suspend operator fun invoke(event: UIEvent) {
        when (event) {
            is UIEvent.ProxyCredentialsRequired -> {
                // The credential handling runs in its own coroutine on listenerScope, so invoke
                // does not wait for it.
                listenerScope.launch {
                    handleProxyCredentials(
                        snackbarManager = snackbarManager,
                        event = event,
                        selfSettingsManager = selfSettingsManager,
                        navigableWindows = navigableWindows
                    )
                }
            }

            is UIEvent.GatewayShowProvider -> {
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    val current = navigator.current.value

                    // see if we are on ShowProvider page and the parameters match the current one
                    if (current is Screen.GatewayProvider && current.providerId == event.providerId) {
                        // A matching provider page gets a refresh signal of true unless the event
                        // asks for NotExpanded. Navigation below still happens either way.
                        current.refresh.tryEmit(event.expandNewEnvForm != UIEvent.GatewayNewEnvFormExpansion.NotExpanded)
                    }
                    navigator.navigate(
                        Screen.GatewayProvider(
                            DevEnvironmentProviderId(event.providerId),
                            event.expandNewEnvForm
                        )
                    )
                    // The provider page helper is launched only after the navigate call above has
                    // run.
                    listenerScope.launch {
                        showProviderPage(navigator)
                    }
                }.orElse {
                    listenerScope.launch {
                        showSettingsFallback(event, selfSettingsManager)
                    }
                }
            }

            is UIEvent.GatewayShowPage -> {
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    navigator.navigate(
                        Screen.GatewayUiPage(
                            DevEnvironmentProviderId(event.providerId),
                            GatewayUiPageViewModel(event.page, i18n)
                        )
                    )
                }
            }

            is UIEvent.GatewayHidePage -> {
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    val current = navigator.current.value
                    // Back is taken only when the top screen shows the very form being hidden, so
                    // hiding a page that is not on top leaves navigation alone.
                    if (current is Screen.GatewayUiPage && current.pageModel.pageWrapper.form == event.page) {
                        navigator.back()
                    }
                }
            }

            is UIEvent.OpenLeftoversIDEDirectories -> {
                // The id may be null. The screen then gets a null devEnvironmentId instead of a
                // converted one.
                val id = event.devEnvironmentId
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    navigator.navigate(
                        Screen.LeftoverIDEDirectories(
                            devEnvironmentId = id?.toDevEnvironmentId()
                        )
                    )
                }
            }

            is UIEvent.OpenFrontendToolsCleanup -> {
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    navigator.navigate(Screen.FrontendToolsCleanup)
                }
            }

            is UIEvent.OpenSettings -> {
                val devId = event.devEnvironmentId?.toDevEnvironmentId()
                // The field name must equal an enum entry's name exactly. An unknown or null name
                // gives a null highlight, which leads to the Settings tab.
                val highlight = event.initialHighlightField?.let { v ->
                    FormFields.entries.find { field -> field.name == v }
                }
                // Tab choice by example: "TroubleshootLogin" gives Account, "Troubleshooting"
                // gives Internal, and any other field gives Settings.
                val tab = when (highlight) {
                    FormFields.Account,
                    FormFields.TroubleshootLogin -> SettingsTabs.Account

                    FormFields.Troubleshooting -> SettingsTabs.Internal
                    else -> SettingsTabs.Settings
                }
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    // When an environment id is present, the computed tab and highlight are not
                    // used, and the environment's own Settings tab opens instead.
                    if (devId == null) {
                        navigator.navigate(Screen.Settings(tab, highlight))
                    } else {
                        navigator.navigate(
                            Screen.GatewayEnvironment(
                                devId,
                                GatewayEnvironmentTab.Settings
                            )
                        )
                    }
                }.orElse {
                    // The fallback only covers the global settings case. An environment-specific
                    // request gets nothing in the orElse branch.
                    if (devId == null) {
                        listenerScope.launch {
                            openDefaultSettings(selfSettingsManager)
                        }
                    }
                }
            }

            is UIEvent.GatewayShowEnvironment -> {
                val envId = DevEnvironmentId(
                    DevEnvironmentProviderId(event.providerId),
                    event.environmentId
                )
                navigableWindows.performOnFirstShown {
                    val navigator = it as Navigator
                    val current = navigator.current.value
                    // Navigating only when the top screen is not already this environment avoids
                    // stacking a duplicate screen for the same id.
                    if (current !is Screen.GatewayEnvironment || current.devEnvironmentId != envId) {
                        navigator.navigate(Screen.GatewayEnvironment(envId))
                    }
                }.orElse {
                    listenerScope.launch {
                        openEnvironmentFallback(envId, selfSettingsManager)
                    }
                }
            }
            is UIEvent.Activate -> {
                // This branch does not go through the window pool or Navigator.
                AppActivateRequestEntity.activateApp()
            }
        }
    }
}
