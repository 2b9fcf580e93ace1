/*
 * Maps each set of ChannelData to a FrontendToolCleanupViewState built from viewModel.loadTool
 * results, and emits it to the wrapped collector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector

private class FrontendToolCleanupStateCollector(val collector: FlowCollector<FrontendToolCleanupViewState>, val viewModel: FrontendToolCleanupViewModelImpl) : FlowCollector<Set<FrontendToolCleanupViewModelImpl.ChannelData>> {
    override suspend fun emit(value: Set<FrontendToolCleanupViewModelImpl.ChannelData>) {
        collector.emit(FrontendToolCleanupViewState(value.map {
            // Each async is awaited right away, so the loads run one at a time, in set order,
            // within the view model's scope.
            viewModel.scope.async {
                viewModel.loadTool(it)
            }.await()
        }))
    }
}
