/*
 * A closed set of plugin selectors: one carries a PluginKind to match, and ThirdParty carries no
 * data.
 */
package com.jetbrains.toolbox.platform.plugins

/**
 * Selector for filtering plugins.
 */
sealed interface PluginSelector {
    data class ByKind(val kind: PluginKind) : PluginSelector

    data object ThirdParty : PluginSelector
}
