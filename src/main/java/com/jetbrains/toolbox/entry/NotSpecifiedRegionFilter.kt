/*
 * Sits between a region flow and a downstream collector, calling the downstream emit only for
 * regions that pass the filter.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.i18n.UIRegion

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only regions other than [UIRegion.NOT_SPECIFIED].
 */
class NotSpecifiedRegionFilter(private val downstream: FlowCollector<UIRegion>) : FlowCollector<UIRegion> {
    override suspend fun emit(value: UIRegion) {
        // A not-specified value produces no downstream emission at all.
        if (value != UIRegion.NOT_SPECIFIED) {
            downstream.emit(value)
        }
    }
}
