package com.jetbrains.toolbox.platform.plugins

/**
 * Coarse grouping of plugins; currently a single variant ([RemoteDevelopment]).
 */
public enum class PluginKind {
    /**
     * Sole variant; adding another breaks exhaustive `when` expressions over this enum.
     */
    RemoteDevelopment,
}
