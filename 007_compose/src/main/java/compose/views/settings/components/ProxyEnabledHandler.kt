/*
 * Writes a proxy on/off toggle into the shared settings state by copying the current settings with
 * the proxy entry updated for this handler's fixed proxy type.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ProxyType

import kotlinx.coroutines.flow.update

/**
 * Callback invoked when the proxy enabled state changes.
 */
internal class ProxyEnabledHandler(
    private val settingsManager: SettingsManager,
    private val proxyType: ProxyType,
) : (Boolean) -> Unit {
    override fun invoke(isEnabled: Boolean) {
        // update recomputes the copy if another writer changes settings first.
        settingsManager.settings.update { current ->
            current.copy(
                proxy = current.proxy.copy(proxyType, isEnabled)
            )
        }
    }
}
