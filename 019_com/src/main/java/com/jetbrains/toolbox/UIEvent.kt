/*
 * Defines the closed set of UI events. Each event is a plain value that carries only the ids, text
 * or page its handler needs. Because the interface is sealed, a `when` over UIEvent can be
 * exhaustive. The provider events pair a provider id with a page, an environment id or a
 * form-expansion mode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage

sealed interface UIEvent {
    class InAppNotification(val message: String) : UIEvent
    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    /**
     * The expansion mode is resolved later through computeValue, once it is known whether the
     * environment list is empty.
     */
    class GatewayShowProvider(val providerId: String, val expandNewEnvForm: UIEvent.GatewayNewEnvFormExpansion) :
        UIEvent

    class GatewayShowPage(val providerId: String, val page: UiPage) : UIEvent
    /**
     * The providerId is private, so outside code can read only the page.
     */
    class GatewayHidePage(private val providerId: String, val page: UiPage) : UIEvent

    class GatewayShowEnvironment(val providerId: String, val environmentId: String) : UIEvent

    data class OpenLeftoversIDEDirectories(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent
    data class OpenSettings(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent
    data object Activate : UIEvent

    /**
     * Specifies whether the new environment form should be expanded when showing the environment provider's page.
     * See logic in [computeValue].
     */
    enum class GatewayNewEnvFormExpansion {
        NotExpanded,
        ExpandedIfNoEnvironments,
        AlwaysExpanded,
        ;

        /**
         * For example, ExpandedIfNoEnvironments returns true for an empty list and false when one
         * environment exists. The other two constants ignore the argument.
         */
        fun computeValue(envListIsEmpty: Boolean): Boolean =
            when (this) {
                NotExpanded -> false
                ExpandedIfNoEnvironments -> envListIsEmpty
                AlwaysExpanded -> true
            }
    }
}
