/*
 * Lists the one-off UI events that code posts to UIGlobalState.processEvent for the window layer
 * to handle.
 */
package com.jetbrains.toolbox

/**
 * Sealed, so an exhaustive when must handle all seven cases.
 */
sealed interface UIEvent {
    class Notification(val message: String) : UIEvent

    class InAppNotification(val message: String) : UIEvent

    class ProxyCredentialsRequired(val proxyUrl: String) : UIEvent

    data object ShowWindow : UIEvent

    data object HideWindow : UIEvent

    data object HideAndDisposeWindow : UIEvent

    data object SwitchToServicesTab : UIEvent
}
