/*
 * Reacts to a proxy-credentials request with a snackbar: the primary action disables the proxy in
 * settings, and the secondary action opens the settings screen with the proxy field highlighted.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen

internal suspend fun handleProxyCredentialsRequired(
    snackbarManager: SnackbarManager,
    it: UIEvent,
    selfSettingsManager: SettingsManagerImpl,
    navigableWindows: NavigableWindowsPool
) {
    // The cast throws if any other UIEvent subtype is passed, so callers must route only
    // ProxyCredentialsRequired here.
    val result = snackbarManager.showSnackbar(snackbarManager.editProxySettings((it as UIEvent.ProxyCredentialsRequired).proxyUrl))
    if (result == SnackbarResult.PrimaryAction) {
        selfSettingsManager.updateSettings { t -> t.copy(proxy = t.proxy.copy(type = ProxyType.Disabled)) }
    } else if (result == SnackbarResult.SecondaryAction) {
        navigableWindows.performOnFirstShown {
            // Here `it` is the lambda's own argument, which shadows the event parameter.
            it.navigate(Screen.Settings(initialHighlightedField = FormFields.Proxy))
        }
    }
}
