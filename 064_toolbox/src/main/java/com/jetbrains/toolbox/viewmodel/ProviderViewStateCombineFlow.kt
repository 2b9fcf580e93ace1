// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Combines the given flows into ProviderViewState values, using an array factory and a transform
 * built from flows and viewModel.
 */
class ProviderViewStateCombineFlow(private val flows: Array<Flow<Any>>, private val viewModel: DevEnvironmentProviderViewModelImpl): Flow<ProviderViewState> {
    override suspend fun collect(collector: FlowCollector<ProviderViewState>) {
        // The unchecked cast only changes the element type to match combineInternal; generics are
        // erased, so nothing is checked at runtime.
        @Suppress("UNCHECKED_CAST")
        collector.combineInternal(flows as Array<Flow<Any?>>, providerViewStateArrayFactory(flows), providerViewStateTransform(viewModel))
    }
}
