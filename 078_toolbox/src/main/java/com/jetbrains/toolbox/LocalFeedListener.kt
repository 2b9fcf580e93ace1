/*
 * On each signal it runs an update check tagged LOCAL_FEED_UPDATED. It then launches, on the event
 * bus, a FeedRefreshTask wrapping this listener.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class LocalFeedListener(private val updateChecker: UpdateChecker) : Function1<Unit, Unit> {
    override fun invoke(signal: Unit) {
        updateChecker.performCheck(CheckReason.LOCAL_FEED_UPDATED)
        EventBus.launch(FeedRefreshTask(this))
    }

}
