/*
 * Routes each UI event to a screen in the first shown navigable window, to a tray popup, to app
 * activation or to a snackbar. Most branches pass a lambda to performOnFirstShown that works on
 * that window's navigator; some chain orElse to fall back to a tray view launched in launchScope.
 * Work that must not hold up the caller, such as proxy credentials, snackbars and opening the
 * window, is launched in listenerScope. Events that are only messages for the tray are ignored.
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
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun handleUiEvent(
  event: UIEvent,
  listenerScope: CoroutineScope,
  navigableWindows: NavigableWindowsPool,
  snackbarManager: SnackbarManager,
  selfSettingsManager: SettingsManagerImpl,
  launchScope: CoroutineScope,
  trayWidget: TrayWidget,
  i18n: I18nManagerImpl,
) {
  when (event) {
    is UIEvent.ProxyCredentialsRequired -> {
      // Launched, not awaited, so this function returns before the proxy credentials are handled.
      listenerScope.launch {
        handleProxyCredentialsRequired(
          snackbarManager,
          event,
          selfSettingsManager,
          navigableWindows,
        )
      }
    }
    is UIEvent.GatewayShowProvider -> {
      // If the provider screen is already current, its refresh flow is signalled first, carrying
      // true unless the form is NotExpanded; the navigate call below still runs in every case.
      navigableWindows
        .performOnFirstShown { navigator ->
          (navigator.current.value as? Screen.GatewayProvider)
            ?.takeIf { it.providerId == DevEnvironmentProviderId(event.providerId) }
            ?.refresh?.tryEmit(event.expandNewEnvForm != UIEvent.GatewayNewEnvFormExpansion.NotExpanded)
          navigator.navigate(
            Screen.GatewayProvider(
              providerId = DevEnvironmentProviderId(event.providerId),
              newEnvFormExpansion = event.expandNewEnvForm,
            )
          )
          // Opening the window is launched after navigating, so the window shows the provider
          // screen just set.
          listenerScope.launch { openFirstShownWindow(navigator) }
        }
        .orElse {
          // The orElse branch shows the provider in the tray instead, launched in launchScope
          // rather than listenerScope.
          launchScope.launch {
            showGatewayProviderTray(trayWidget, event)
          }
        }
    }
    is UIEvent.GatewayShowPage -> {
      navigableWindows.performOnFirstShown { navigator ->
        navigator.navigate(
          Screen.GatewayUiPage(
            providerId = DevEnvironmentProviderId(event.providerId),
            pageModel = GatewayUiPageViewModel(
              page = event.page,
              i18n = i18n,
            ),
          )
        )
      }
    }
    is UIEvent.GatewayHidePage -> {
      // Goes back only when the current screen is a GatewayUiPage showing exactly this page's
      // form; any other screen is left alone.
      navigableWindows.performOnFirstShown { navigator ->
        navigator.current.value
          .takeIf { it is Screen.GatewayUiPage && it.pageModel.pageWrapper.form == event.page }
          ?.let {
            navigator.back()
          }
      }
    }
    is UIEvent.OpenLeftoversIDEDirectories -> {
      navigableWindows.performOnFirstShown { navigator ->
        navigator.navigate(
          Screen.LeftoverIDEDirectories(devEnvironmentId = event.devEnvironmentId?.toDevEnvironmentId())
        )
      }
    }
    is UIEvent.OpenFrontendToolsCleanup -> {
      navigableWindows.performOnFirstShown { navigator ->
        navigator.navigate(Screen.FrontendToolsCleanup)
      }
    }
    is UIEvent.OpenSettings -> {
      // A null id selects global settings below; a non-null id selects that environment's settings
      // tab.
      val devEnvironmentId: DevEnvironmentId? = event.devEnvironmentId?.toDevEnvironmentId()
      // A field name that matches no FormFields entry gives null, so the settings screen opens
      // with nothing highlighted.
      val initialHighlightField = event.initialHighlightField?.let { name ->
        FormFields.entries.find { it.name == name }
      }
      navigableWindows.performOnFirstShown { navigator ->
        if (devEnvironmentId == null) {
          navigator.navigate(
            Screen.Settings(initialHighlightedField = initialHighlightField)
          )
        } else {
          navigator.navigate(
            Screen.GatewayEnvironment(
              devEnvironmentId,
              GatewayEnvironmentTab.Settings,
            )
          )
        }
      }.orElse {
        // Only global settings have a tray fallback; environment settings do nothing on the orElse
        // path.
        if (devEnvironmentId == null) {
          launchScope.launch {
            showSettingsTray(trayWidget)
          }
        }
      }
    }
    is UIEvent.GatewayShowEnvironment -> {
      val envId = DevEnvironmentId(
        providerId = DevEnvironmentProviderId(event.providerId),
        environmentId = event.environmentId,
      )
      navigableWindows
        .performOnFirstShown {
          // Compares ids so that an event for the environment already on screen does not push a
          // duplicate entry.
          if (it.current.value !is Screen.GatewayEnvironment || (it.current.value as Screen.GatewayEnvironment).devEnvironmentId != envId) {
            it.navigate(Screen.GatewayEnvironment(envId))
          }
        }
        .orElse {
          launchScope.launch {
            showGatewayEnvironmentTray(trayWidget, envId)
          }
        }
    }
    is UIEvent.Activate -> AppActivateRequestEntity.activateApp()
    // A message shown while the window has focus (Notifications) comes as a snackbar.
    is UIEvent.InAppNotification -> listenerScope.launch { snackbarManager.showSnackbar(snackbarManager.inAppNotification(event.message)) }
    // Messages for the tray, not screens to open: nothing to route here.
    is UIEvent.Notification -> {}
  }
}
