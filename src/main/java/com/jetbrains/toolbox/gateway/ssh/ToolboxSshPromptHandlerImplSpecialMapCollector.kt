/*
 * Converts each value with Number.toInt before the test, so fractions truncate: 0.9 becomes 0 and
 * emits false.
 */
package com.jetbrains.toolbox.gateway.ssh

import kotlinx.coroutines.flow.FlowCollector

internal class ToolboxSshPromptHandlerImplSpecialMapCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) =
        downstream.emit(((value as Number).toInt() > 0))
}
