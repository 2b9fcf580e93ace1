/*
 * Shows a snackbar about proxy authentication and acts on the choice. The primary action clears
 * the proxy's authRequired flag in self settings. The secondary action opens Settings with the
 * proxy field focused. Any other result does nothing.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen

internal suspend fun requestProxyCredentials(
    snackbarManager: SnackbarManager,
    event: UIEvent,
    selfSettingsManager: SettingsManagerImpl,
    ui: ToolboxUi,
) {
    // Callers must pass a ProxyCredentialsRequired event, because the parameter is typed as a
    // general UIEvent and is cast here.
    val data = snackbarManager.editProxySettings((event as UIEvent.ProxyCredentialsRequired).proxyUrl)
    val result = snackbarManager.showSnackbar(data)
    if (result == SnackbarResult.PrimaryAction) {
        selfSettingsManager.updateSettings {
            // The nested copy keeps all other settings and proxy fields as they were and changes
            // only authRequired.
            it.copy(
                proxy = it.proxy.copy(authRequired = false),
            )
        }
    } else if (result == SnackbarResult.SecondaryAction) {
        // Open the settings with the proxy field focused
        ui.navigator.navigate(Screen.Settings(gatewayFieldToFocus = FormFields.Proxy))
    }
}
