package compose.views.settings.components

import com.jetbrains.toolbox.OSIntegrationManager

/**
 * Action that opens the system proxy settings dialog.
 */
internal class OpenSystemProxyAction(
    private val osIntegration: OSIntegrationManager,
) : () -> Unit {
    override fun invoke() {
        osIntegration.openSystemProxySettings()
    }
}
