package com.jetbrains.toolbox

/**
 * Checks the update status for each received remote feed.
 */
class UpdateStatusCheck(private val impl: UpdateManagerImpl) : suspend (RemoteFeed) -> Unit {
    override suspend fun invoke(remoteFeed: RemoteFeed) {
        impl.checkUpdateStatus()
    }
}
