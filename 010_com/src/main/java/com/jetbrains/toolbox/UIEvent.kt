/*
 * Closed set of events the UI reacts to: plain or in-app notifications with a message, a
 * proxy-credentials request for a URL, window show, hide and dispose, tab and provider or page
 * switches, and settings or leftover-directory requests for an optional dev environment.
 */
package com.jetbrains.toolbox

internal sealed interface UIEvent {
    class Notification(val message: String) : UIEvent
    class InAppNotification(val message: String) : UIEvent
    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent
    data object ShowWindow : UIEvent
    data object HideWindow : UIEvent
    data object HideAndDisposeWindow : UIEvent
    data object SwitchToServicesTab : UIEvent

    class GatewayShowProvider(
        val providerId: String,
    ) : UIEvent

    class GatewayHidePage : UIEvent

    class GatewayShowPage : UIEvent

    data class OpenLeftoversIDEDirectories(
        val devEnvironmentId: UIDevEnvironmentId? = null
    ) : UIEvent

    data class OpenSettings(
        val devEnvironmentId: UIDevEnvironmentId? = null
    ) : UIEvent
}
