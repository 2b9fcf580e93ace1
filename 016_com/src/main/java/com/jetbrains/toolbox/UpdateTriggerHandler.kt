/*
 * Decides for each feed event whether to launch background checks or only rearm the schedule
 * timer. When the store is ready and the config is enabled, only USER_REQUEST and WINDOW_SHOWN go
 * further. The handler then loads the repository and launches a check-all for locally stored
 * entries that have pending work, again only on those two events.
 */
package com.jetbrains.toolbox

internal class UpdateTriggerHandler(
    private val scheduler: UpdateScheduler
) : (FeedEvent) -> Unit {
    /**
     * 触发事件处理器的调用方法。
     *
     * @param event 触发的事件
     */
    override fun invoke(event: FeedEvent) {
        onTrigger(event)
    }

    /**
     * 处理事件触发逻辑。
     *
     * @param event 触发的事件
     */
    fun onTrigger(event: FeedEvent) {
        val traceLine = EnvUtils.getStrings()
        if (scheduler.store.isReady() && scheduler.config.current().enabled()) {
            if (event != FeedEvent.USER_REQUEST && event != FeedEvent.WINDOW_SHOWN) {
                scheduler.runScheduleTimer()
                return
            }
            // After the launch here, a null EnvUtils.getStrings() result falls through to the
            // manifest scan below.
            if (scheduler.enabled()) {
                CoroutineLauncher.launch(ScheduledCheck(this))
                if (traceLine != null) {
                    scheduler.runScheduleTimer()
                    return
                }
            }
        }
        val manifest = scheduler.repository.load()
        for (entry in manifest.localEntries) {
            if (entry.hasPending()) {
                if (event != FeedEvent.USER_REQUEST && event != FeedEvent.WINDOW_SHOWN) {
                    scheduler.runScheduleTimer()
                    return
                }
                // With a null trace result the loop keeps going, so each pending entry launches
                // its own ScheduledCheckAll.
                CoroutineLauncher.launch(ScheduledCheckAll(this, manifest))
                if (traceLine != null) {
                    scheduler.runScheduleTimer()
                    return
                }
            }
            if (traceLine != null) {
                break
            }
        }
    }
}
