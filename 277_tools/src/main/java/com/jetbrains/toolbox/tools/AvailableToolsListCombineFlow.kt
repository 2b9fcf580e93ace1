// combineInternal is published but internal to kotlinx.coroutines; it is called directly here as the inline combine() does
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.AvailableToolsList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class AvailableToolsListCombineFlow(
    private val flows: Array<Flow<*>>,
    private val manager: LocalToolStateManager,
) : Flow<AvailableToolsList> {
    override suspend fun collect(collector: FlowCollector<AvailableToolsList>) {
        // A single transform instance serves every combined update of this collection.
        val transform = AvailableToolsListCombineSuspendLambda(manager)
        // The transform runs each time any source flow emits, once all of them have emitted at
        // least once.
        collector.combineInternal(
            flows,
            AvailableToolsListCombineArrays(flows),
        ) { args -> transform(this, args) }
    }
}
