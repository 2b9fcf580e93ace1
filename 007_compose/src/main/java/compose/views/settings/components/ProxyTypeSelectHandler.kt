package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ProxyType

import kotlinx.coroutines.flow.update

/**
 * Callback invoked when a proxy type is selected from the radio button group.
 */
internal class ProxyTypeSelectHandler(
    private val settingsManager: SettingsManager,
) : (ProxyType) -> Unit {
    override fun invoke(selectedType: ProxyType) {
        settingsManager.settings.update { current ->
            current.copy(
                proxy = current.proxy.copy(selectedType)
            )
        }
    }
}
