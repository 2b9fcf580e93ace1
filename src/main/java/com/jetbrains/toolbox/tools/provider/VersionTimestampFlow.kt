/*
 * Maps AvailableTools to their update times by collecting upstream through a
 * VersionTimestampCollector; work starts only on collect, once per collector.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VersionTimestampFlow(
    private val upstream: Flow<AvailableTools>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(VersionTimestampCollector(collector))
    }
}
