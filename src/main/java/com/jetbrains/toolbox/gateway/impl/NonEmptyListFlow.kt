/*
 * Wraps a list flow so collectors see only non-empty lists; NonEmptyListFilterCollector drops
 * every empty upstream emission.
 */
package com.jetbrains.toolbox.gateway.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonEmptyListFlow<out T: Any>(private val upstream: Flow<List<T>>) : Flow<List<T>> {
    override suspend fun collect(collector: FlowCollector<List<T>>) {
        upstream.collect(NonEmptyListFilterCollector(collector))
    }
}
