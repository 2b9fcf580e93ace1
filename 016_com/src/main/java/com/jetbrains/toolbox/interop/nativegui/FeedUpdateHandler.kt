/*
 * Handles each FeedEvent by publishing the current state to every provider in listeners and then
 * sending the state's local entries to the sink. Only for LOCAL_FEED_UPDATED does it also launch a
 * FeedCallbackNotifier through CoroutineLauncher, which pushes fresh sizes to the tracker.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.CoroutineLauncher
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.ProjectListController
import com.jetbrains.toolbox.ProjectProvider
import com.jetbrains.toolbox.StateHolder
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class FeedUpdateHandler(
    val listeners: List<ProjectProvider>,
    val feedState: StateHolder,
    val sink: ProjectListController,
    val callback: CacheSizeTracker
) : Lambda<Unit>(1), Function1<FeedEvent, Unit> {

    override fun invoke(feedEvent: FeedEvent) {
        for (provider in listeners) {
            provider.publish(feedState.getState())
        }
        sink.updateLocalEntries(feedState.getState().getLocalEntries())
        // The comparison is by identity, which is enough for enum constants.
        if (feedEvent === FeedEvent.LOCAL_FEED_UPDATED) {
            CoroutineLauncher.launch(FeedCallbackNotifier(this))
        }
    }
}
