package com.jetbrains.toolbox.gateway.widget

/**
 * Environment-state vocabulary used by widget integrations.
 */
enum class WidgetConnectionStatus {
    /**
     * Reordering entries changes their ordinals and any ordinal-based ordering.
     */
    Active,
    Connecting,
    Hibernating,
    Hibernated,
    Stopped,
    Unhealthy,
    Unreachable,
    Error,
    Deleting,
    Deleted,
    NoAgent,
    Custom,
}
