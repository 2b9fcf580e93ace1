/*
 * Runs one scheduled update pass as a fixed sequence of awaited suspend calls. The feed is loaded,
 * then the locator is refreshed, SCHEDULED_UPDATE is published and all items are updated. Feed
 * source defaults are refreshed next, then downloads run and state is saved.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Downloader
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.FeedRepository2
import com.jetbrains.toolbox.FeedSourceDefaults
import com.jetbrains.toolbox.FileLocator
import com.jetbrains.toolbox.Scheduler

private class ScheduledUpdateFlow(
    private val processStarter: FeedRepository2,
    private val notifier: FileLocator,
    private val updateScheduler: ApplicationManager,
    private val actionRunner: Downloader,
    private val cleanup: Scheduler
) {
    suspend fun invoke() {
        processStarter.loadFeed()
        notifier.refresh()
        updateScheduler.publishRequest(FeedEvent.SCHEDULED_UPDATE)
        updateScheduler.updateAllItems()
        FeedSourceDefaults.refresh(processStarter)
        // This second refresh comes after the item update and the defaults refresh; the first one
        // ran right after the feed load.
        notifier.refresh()
        actionRunner.update(DownloadUpdateCallback.INSTANCE)
        cleanup.saveAsync()
    }
}
