/*
 * Logs installation progress only when it crosses into a higher 10% step, using a shared mutable
 * decile so repeated emissions in the same step stay silent.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tools.model.State

import kotlin.ranges.coerceIn

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

import kotlin.jvm.internal.Ref

internal class LogInstallationProgressCollector(
    private val lastLoggedDecile: Ref.IntRef,
    private val state: State,
    private val id: String
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Out-of-range values are clamped, so 1.2 is logged as 100% (decile 10).
        val progress = value.coerceIn(0f, 1f)
        val percent = (progress * 100).toInt()
        // Example: with lastLoggedDecile 2, the value 0.347 becomes 34%, which is decile 3, so it
        // is logged; a later 0.39 is also decile 3 and is skipped.
        if (percent / 10 > lastLoggedDecile.element) {
            lastLoggedDecile.element = percent / 10
            Logger.info("Toolbox ${state::class.simpleName} progress for ${IdeId(id)}: $percent%")
        }
    }
}
