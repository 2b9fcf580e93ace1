/*
 * Dispatches UI events to their handlers on the listener scope. It launches one coroutine per
 * event, so handle returns at once without waiting for the user to answer a snackbar.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.ui.ToolboxUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UiEventHandler(
    private val listenerScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val selfSettingsManager: SettingsManagerImpl,
    private val ui: ToolboxUi
) {

    fun handle(event: UIEvent) {
        if (event is UIEvent.ProxyCredentialsRequired) {
            listenerScope.launch {
                ProxyCredentialsHandler(snackbarManager, event, selfSettingsManager, ui).handle()
            }
        } else if (event is UIEvent.InAppNotification) {
            listenerScope.launch {
                handleInAppNotification(snackbarManager, event)
            }
        }
    }

}
