/*
 * Ignores the content of each FeedEvent and, for every event received, reports the UpdateManager's
 * current count through the Notifier.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.Notifier
import com.jetbrains.toolbox.UpdateManager
import kotlin.jvm.internal.Lambda

private class StatusForwarder(private val handler: Notifier, private val state: UpdateManager) : Lambda<Unit>(1), (FeedEvent) -> Unit {
    override fun invoke(event: FeedEvent) {
        forward(event)
    }
    fun forward(event: FeedEvent) {
        handler.report(state.count)
    }
}
