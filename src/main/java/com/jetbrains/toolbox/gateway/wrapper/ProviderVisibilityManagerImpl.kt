package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.window.WindowState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Tells a plugin's provider whether the user sees it: its page is open and the main window is
 * shown, not hidden to the tray or closed. The plugin hears only changes, starting with "not
 * visible".
 */
class ProviderVisibilityManagerImpl(
    private val pluginInstance: RemoteProvider,
    windowManager: WindowManager,
    pluginCoroutineScope: CoroutineScope,
) {
    private val pageVisible = MutableStateFlow(false)

    init {
        // Runs in the plugin scope, so it stops when the plugin is unloaded.
        pluginCoroutineScope.launch {
            combine(pageVisible, windowManager.windowState) { pageVisible, windowState ->
                pageVisible && windowState == WindowState.Shown
            }.distinctUntilChanged().collect { visible ->
                pluginInstance.setVisible(ProviderVisibilityState(visible))
            }
        }
    }

    /**
     * Called with true when the provider's page is shown and with false when it is left.
     */
    fun setPageVisible(visible: Boolean) {
        pageVisible.value = visible
    }
}
