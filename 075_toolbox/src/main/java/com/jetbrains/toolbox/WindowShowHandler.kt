/*
 * Decides on each FeedEvent whether to launch follow-up coroutines on CoroutineLauncher.instance
 * or to finish the launcher.
 */
package com.jetbrains.toolbox

/**
 * Launches the follow-up actions for user requests and shown windows; any other trigger finishes the launcher.
 */
internal class WindowShowHandler(
    private val launcher: TaskLauncher,
) : Function1<FeedEvent, kotlin.Unit> {
    override fun invoke(reason: FeedEvent) {
        val checksum = AppItem.state
        val window = launcher.primary.isEnabled()
        // This branch runs only when primary is enabled and secondary's current value is ready.
        // Otherwise control goes straight to the pending scan.
        if (window && launcher.secondary.current().isReady()) {
            // Any event other than USER_REQUEST and WINDOW_SHOWN finishes the launcher and
            // returns.
            if (reason != FeedEvent.USER_REQUEST && reason != FeedEvent.WINDOW_SHOWN) {
                launcher.finish()
                return
            }
            if (launcher.flag.get() as Boolean) {
                CoroutineLauncher.instance.launch(ShowHandlerAction(this))
                // When AppItem.state is non-null, the pending scan below still runs after this
                // launch.
                if (checksum == null) {
                    launcher.finish()
                    return
                }
            }
        }
        val local = launcher.bundles.snapshot()
        // Each pending entry launches a StartTaskAction on the same snapshot. A null AppItem.state
        // ends the scan at the first entry.
        for (updateState in local.localEntries) {
            if (updateState.hasPending()) {
                if (reason != FeedEvent.USER_REQUEST && reason != FeedEvent.WINDOW_SHOWN) {
                    launcher.finish()
                    return
                }
                CoroutineLauncher.instance.launch(StartTaskAction(this, local))
                if (checksum == null) {
                    launcher.finish()
                    return
                }
            }
            if (checksum == null) {
                break
            }
        }
    }
}
