/*
 * Reacts to a download phase change by passing the StateHolder's current state to every
 * ProjectSource and copying its backing list into the ApplicationState. Only for
 * LOCAL_FEED_UPDATED does it also launch a LocalFeedUpdateTask on the EventBus, built from this
 * handler.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationState
import com.jetbrains.toolbox.DownloadPhase
import com.jetbrains.toolbox.EventBus
import com.jetbrains.toolbox.FileSizeTracker
import com.jetbrains.toolbox.ProjectSource
import com.jetbrains.toolbox.StateHolder
import kotlin.jvm.internal.Lambda

/**
 * Handles updates to the feed.
 */
internal class FeedUpdateHandler(
    val listeners: List<ProjectSource>,
    val append: StateHolder,
    val store: ApplicationState,
    val provider: FileSizeTracker
) : (DownloadPhase) -> Unit, Lambda<Unit>(1) {
    override fun invoke(p1: DownloadPhase) {
        // Listeners are called in list order, and the state is read from the holder again for each
        // one.
        for (listener in listeners) {
            listener.onChange(append.state)
        }
        // Runs for every phase, after all listeners have been called and before any task is
        // launched.
        store.localEntries = append.state.backingList

        // Every other phase only refreshes the listeners and the stored entries.
        if (p1 == DownloadPhase.LOCAL_FEED_UPDATED) {
            EventBus.launch(LocalFeedUpdateTask(this))
        }
    }

    companion object {
        private val text = decode(122, flip(""))

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x69).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 100
                    1 -> 10
                    2 -> 9
                    3 -> 24
                    4 -> 58
                    5 -> 58
                    else -> 105
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
