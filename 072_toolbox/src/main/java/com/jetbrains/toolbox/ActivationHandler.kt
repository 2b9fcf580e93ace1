/*
 * Decides, per feed event, whether to post activation or launch work for the scheduler or only
 * re-arm its timer; only USER_REQUEST and WINDOW_SHOWN can lead to a post.
 */
package com.jetbrains.toolbox

internal class ActivationHandler(private val scheduler: UpdateScheduler) : (FeedEvent) -> Unit {

    override fun invoke(p1: FeedEvent) {
        handleActivation(p1)
    }

    fun handleActivation(reason: FeedEvent) {
        val mode = getSharedValues()

        // Checked only when the state store is loaded and the config is enabled; otherwise control
        // falls straight to the restart scan below.
        if (scheduler.stateStore.isLoaded() && scheduler.configStore.read().isEnabled()) {
            if (reason != FeedEvent.USER_REQUEST && reason != FeedEvent.WINDOW_SHOWN) {
                scheduler.scheduleTimer()
                return
            }

            if (scheduler.enabled.getValue() as Boolean) {
                AppEvents.post(ActivationTask(this))
                if (mode == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }
        }

        val snapshot = scheduler.channelProvider.get()
        val updates = snapshot.localEntries

        for (update in updates) {
            // An entry needing restart makes any other event re-arm the timer and return, while a
            // user or window event posts a launch action carrying the whole snapshot.
            if ((update as AppUpdateState).isRestartNeeded) {
                if (reason != FeedEvent.USER_REQUEST && reason != FeedEvent.WINDOW_SHOWN) {
                    scheduler.scheduleTimer()
                    return
                }

                AppEvents.post(LaunchJobAction(this, snapshot))
                if (mode == null) {
                    scheduler.scheduleTimer()
                    return
                }
            }

            if (mode == null) break
        }
    }
}
