package com.jetbrains.toolbox

/** Reports a remote feed update. */
internal suspend fun ApplicationManager.sendRemoteFeedUpdated() {
    sendReport(UpdateReason.REMOTE_FEED_UPDATED)
}
