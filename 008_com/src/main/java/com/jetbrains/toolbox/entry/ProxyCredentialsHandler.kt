/*
 * Shows a proxy-settings snackbar for the URL that needs credentials and acts on the user's
 * choice. The primary action turns the proxy off in the settings, and the secondary action opens
 * the settings screen focused on the proxy form.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.update

class ProxyCredentialsHandler (
    private val snackbarManager: SnackbarManager,
    private val event: UIEvent,
    private val selfSettingsManager: SettingsManagerImpl,
    private val ui: ToolboxUi,
) {
    suspend fun handle() {
        // The cast requires the constructor to have been given a ProxyCredentialsRequired event,
        // and any other event throws ClassCastException.
        val proxySettings = snackbarManager.editProxySettings((event as UIEvent.ProxyCredentialsRequired).proxyUrl)
        val result = snackbarManager.showSnackbar(proxySettings)
        if (result == SnackbarResult.PrimaryAction) {
            selfSettingsManager.settings.update {
                // Copies the settings with only the proxy's enabled flag changed, so the other
                // proxy fields stay as they were.
                it.copy(proxy = it.proxy.copy(enabled = false))
            }
        } else if (result == SnackbarResult.SecondaryAction) {
            ui.navigator.navigate(Screen.Settings(formToFocus = FormFields.Proxy))
        }
    }

}
