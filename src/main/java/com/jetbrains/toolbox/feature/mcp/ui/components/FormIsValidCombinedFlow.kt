package com.jetbrains.toolbox.feature.mcp.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class FormIsValidCombinedFlow(
    private vararg val flowArray: Flow<String?>
) : Flow<Boolean> {

    // The form is valid only while no field reports an error message.
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // combine emits nothing until every field flow has produced a value, then re-checks on
        // each change.
        combine(*flowArray) { it.all { errorString -> errorString == null } }
            .collect(collector)
    }

}
