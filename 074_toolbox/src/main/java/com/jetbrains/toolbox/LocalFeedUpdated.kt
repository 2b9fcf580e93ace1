package com.jetbrains.toolbox

/** Reports a local feed update and dispatches it as an update reason. */
internal suspend fun ApplicationManager.sendLocalFeedUpdated() {
    sendReport(UpdateReason.LOCAL_FEED_UPDATED)
    reasons.dispatch(UpdateReason.LOCAL_FEED_UPDATED)
}
