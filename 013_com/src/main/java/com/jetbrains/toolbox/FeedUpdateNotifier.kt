/*
 * Each invocation schedules a LOCAL_FEED_UPDATED check on the scheduler reached through the
 * listener's outer object.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class FeedUpdateNotifier(private val outer: LocalFeedListener) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        this.outer.outer.scheduler.scheduleCheck(ActionEvent.LOCAL_FEED_UPDATED)
    }
}
