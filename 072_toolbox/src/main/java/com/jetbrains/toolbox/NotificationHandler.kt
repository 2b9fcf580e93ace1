/*
 * Callback that ignores the FeedEvent and calls handler.registerListeners() on every event.
 */
package com.jetbrains.toolbox

private class NotificationHandler(
    private val handler: UpdateEventHandler
) : (FeedEvent) -> Unit {

    override fun invoke(event: FeedEvent) {
        handler.registerListeners()
    }

}
