package compose.views.settings.components

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType

import kotlinx.coroutines.flow.update

/**
 * Callback invoked when the proxy enabled state changes.
 */
internal class ProxyEnabledHandler(
    private val settingsManager: SettingsManager,
    private val proxyType: ProxyType,
) : (Boolean) -> Unit {
    override fun invoke(isEnabled: Boolean) {
        settingsManager.settings.update { current ->
            current.copy(
                proxy = current.proxy.copy(proxyType, isEnabled)
            )
        }
    }
}
