package com.jetbrains.toolbox.interop.bridge

/**
 * Body of the blocking call that hands an entry built from the action's handler to its channel.
 */
private class RequestSender(private val action: AsyncLaunchAction) {
    /**
     * Builds the entry from the handler and sends it to the owner channel.
     */
    suspend fun invoke() {
        val response = TrayService.readEntry(action.handler)

        action.owner.send(response)
    }
}
