/*
 * Defines a closed set of UI events; since UIEvent is sealed, an exhaustive when over it must
 * handle every subtype listed here.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.api.ui.components.UiPage

sealed interface UIEvent {

    /**
     * Plain classes such as this one compare by identity, while the data classes and data objects
     * below compare by value.
     */
    class Notification(val message: String) : UIEvent

    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    @Deprecated("This event is not designed for multi-window mode", ReplaceWith("UIEvent.Activate"))
    data object ShowWindow : UIEvent

    @Deprecated("This event is not designed for multi-window mode")
    data object HideWindow : UIEvent

    @Deprecated("This event is not designed for multi-window mode")
    data object CloseWindow : UIEvent

    class GatewayShowProvider(val providerId: String, val expandNewEnvForm: Boolean) : UIEvent

    class GatewayShowPage(val providerId: String, val page: UiPage) : UIEvent

    /**
     * Only page can be read from outside, because providerId is private.
     */
    class GatewayHidePage(private val providerId: String, val page: UiPage) : UIEvent

    class GatewayShowEnvironment(val providerId: String, val environmentId: String) : UIEvent

    /**
     * The id defaults to null, so the event can be built with no environment given.
     */
    data class OpenLeftoversIDEDirectories(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object OpenFrontendToolsCleanup : UIEvent

    data class OpenSettings(val devEnvironmentId: UIDevEnvironmentId? = null) : UIEvent

    data object Activate : UIEvent
}
