/*
 * Passes every ItemEvent it receives unchanged to the Notifier's reportEvent, so it can be used as
 * a one-argument function.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ItemEvent
import com.jetbrains.toolbox.Notifier
import kotlin.jvm.internal.Lambda

private class ItemForwarder(private val handler: Notifier) : Lambda<Unit>(1), (ItemEvent) -> Unit {
    override fun invoke(event: ItemEvent) {
        forward(event)
    }
    fun forward(t: ItemEvent) {
        handler.reportEvent(t)
    }
}
