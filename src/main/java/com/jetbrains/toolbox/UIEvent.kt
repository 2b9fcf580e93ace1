package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage

sealed interface UIEvent {
    data object Activate : UIEvent

    /**
     * Both fields default to null, so OpenSettings() is a valid event with no environment or field
     * to highlight.
     */
    data class OpenSettings(
        val devEnvironmentId: UIDevEnvironmentId? = null,
        val initialHighlightField: String? = null,
    ) : UIEvent

    data class OpenLeftoversIDEDirectories(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent

    /**
     * Plain classes, so equality is by identity: two events with the same fields never compare
     * equal.
     */
    class GatewayShowProvider(val providerId: String, val expandNewEnvForm: GatewayNewEnvFormExpansion) : UIEvent

    class GatewayShowPage(val providerId: String, val page: UiPage) : UIEvent
    
    class GatewayHidePage(private val providerId: String, val page: UiPage) : UIEvent

    class GatewayShowEnvironment(val providerId: String, val environmentId: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String): UIEvent

    /** A message for the system tray while the window does not have the focus. */
    class Notification(val message: String) : UIEvent

    /** A message shown in the window while it has the focus (see NotificationsImpl). */
    class InAppNotification(val message: String) : UIEvent

    // Specifies whether the New Environment form should be expanded by default when a provider is shown.
    // NotExpanded: Always hides the New Environment form by default.
    // ExpandedIfNoEnvironments: Expands the form by default if there are no existing environments for the provider.
    // AlwaysExpanded: always shows the New Environment form by default.
    enum class GatewayNewEnvFormExpansion {
        NotExpanded,
        ExpandedIfNoEnvironments,
        AlwaysExpanded,
        ;

        /**
         * Resolves the policy against the current list, e.g. ExpandedIfNoEnvironments gives true
         * only when the list is empty.
         */
        fun computeValue(envListIsEmpty: Boolean): Boolean = when (this) {
            NotExpanded -> false
            ExpandedIfNoEnvironments -> envListIsEmpty
            AlwaysExpanded -> true
        }
    }
}
