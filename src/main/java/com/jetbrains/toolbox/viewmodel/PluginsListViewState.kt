/*
 * Immutable snapshot of the plugin list screen: a loading flag, installed and available entries,
 * and whether updates can be applied.
 */
package com.jetbrains.toolbox.viewmodel

data class PluginsListViewState(
    val isLoading: Boolean,
    val installed: List<InstalledPluginViewState>,
    val available: List<AvailablePluginViewState>,
    val updatesReadyToApply: Boolean
)
