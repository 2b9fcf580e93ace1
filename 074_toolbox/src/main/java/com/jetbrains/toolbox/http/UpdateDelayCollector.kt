/*
 * Suspending block that passes the notifier and the constant 777 to E5.a. It then hands an
 * UpdateFlowCollector that wraps this object to the resulting value's a method.
 */
package com.jetbrains.toolbox.http

import c.a.b.E3
import c.a.b.E4
import c.a.b.E5
import c.a.b.FJ

import kotlinx.coroutines.CoroutineScope

internal class UpdateDelayCollector(
    private val entryManager: EntryManager,
    private val notifier: FJ
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var delay: E3 = E5.a(notifier as E3, 777L)
        delay.a(UpdateFlowCollector(this) as E4)
    }
}
