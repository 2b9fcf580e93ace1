/*
 * Merges the given flows into one stream of installed-tool lists: combineInternal keeps the latest
 * value of each source flow in an array sized by the factory, and the transform bound to the view
 * model builds each emitted result.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class ToolsListViewModelImplInstalledCombinedFlow(
	private val flows: Array<Flow<*>>,
	private val viewModel: ToolsListViewModelImpl,
) : Flow<DisplayedInstalledTools.Tools> {
	override suspend fun collect(collector: FlowCollector<DisplayedInstalledTools.Tools>) {
		collector.combineInternal(
			flows,
			ToolsListViewModelImplInstalledCombineArrayFactory(flows),
			ToolsListViewModelImplInstalledCombineTransform(null, viewModel),
		)
	}
}
