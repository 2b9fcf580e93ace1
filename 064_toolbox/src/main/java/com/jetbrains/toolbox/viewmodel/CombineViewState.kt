/*
 * Unpacks the combined flow values by fixed index, casts each to its expected type and emits one
 * provider view state. The index order must match the order in which the source flows were
 * combined, or a cast fails at runtime.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

// Builds the provider view state from the combined flow values.
private suspend fun DevEnvironmentProviderViewModelImpl.combineViewState(
	collector: FlowCollector<ProviderViewState>,
	values: Array<Any?>,
) {
	val replacementPage = values[0] as UiPage?
	val expand = values[1] as Boolean
	val settings = values[2] as SelfSettings
	val plugin = values[3] as InstalledPluginViewState?
	val availableToolsVersion = values[4] as Long
	@Suppress("UNCHECKED_CAST")
	val environments = values[5] as Array<out DevEnvironmentProviderViewModelImpl.EnvironmentState>
	val isLoading = values[6] as Boolean
	@Suppress("UNCHECKED_CAST")
	val environmentHints = values[7] as List<EnvironmentHint>

	// Arguments follow viewState's own order rather than the array's: expand comes before the
	// replacement page.
	val state = viewState(
		expand,
		replacementPage,
		environments.toList(),
		environmentHints,
		isLoading,
		availableToolsVersion,
		settings,
		plugin,
	)
	collector.emit(state)
}
