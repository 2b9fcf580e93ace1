/*
 * On each update reason it pushes the current feed state to every registered source and refreshes
 * the repository's local entries from that state. Only for a local feed update does it then launch
 * a follow-up action that carries this handler.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ItemsManager
import com.jetbrains.toolbox.Launcher
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.SizeTracker
import com.jetbrains.toolbox.StateHolder
import com.jetbrains.toolbox.UpdateReason

internal class FeedUpdateHandler(val listeners : MutableList<ProjectSource>, val feed : StateHolder, val repository : ItemsManager, val updater : SizeTracker) : Function1<UpdateReason, Unit> {

    override operator fun invoke(reason : UpdateReason) = handleUpdateEvent(reason)

    fun handleUpdateEvent(reason : UpdateReason) {
        reason.apply {
            listeners.forEach { source ->
                source.subscribe(feed.current)
            }

            // Runs after all sources have been notified, for every reason.
            repository.updateLocalEntries(feed.current.entries())

            if (this === UpdateReason.LOCAL_FEED_UPDATED) {
                Launcher.launch(LocalFeedUpdatedAction(this@FeedUpdateHandler))
            }
        }
    }
}
