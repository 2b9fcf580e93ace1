/*
 * Builds one Boolean validity flow for a form from its fields' errorState flows and forwards every
 * value to the collector; emitAll suspends until that flow completes.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// An empty field list counts as a valid form.
internal val specialFlatMapLatestCollector: suspend FlowCollector<Boolean>.(List<FieldDescriptor>) -> Unit = { flds ->
    emitAll(flds.takeIf { it.isNotEmpty() }
        ?.map { it.errorState }?.let {
            // The per-field error flows are spread as varargs, so validity is recomputed whenever
            // any one field's error changes.
            FormIsValidCombinedFlow(*it.toTypedArray())
        } ?: run {
        flowOf(true)
    })
}
