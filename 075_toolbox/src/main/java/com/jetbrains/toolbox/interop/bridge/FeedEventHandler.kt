/*
 * Handles feed events by pushing project snapshots to providers and to the project list.
 * FeedEventHandler first notifies the providers, calling source.snapshot() once for each one. It
 * then replaces the list's local entries with a further snapshot. Only a LOCAL_FEED_UPDATED event
 * also schedules RefreshCallback through the shared CoroutineLauncher. NativePump.extensions is
 * read once per event, before the loop.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.DiskUsageTracker
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.CoroutineLauncher
import com.jetbrains.toolbox.ProjectListManager
import com.jetbrains.toolbox.ProjectListProvider
import com.jetbrains.toolbox.ProjectSnapshotSource

internal class FeedEventHandler(
    private val providers: List<ProjectListProvider>,
    private val source: ProjectSnapshotSource,
    private val projectList: ProjectListManager,
    val diskUsage: DiskUsageTracker
) : (FeedEvent) -> Unit {

    override fun invoke(event: FeedEvent) {
        val extensions = NativePump.extensions
        // If the provider list is empty, this loop does nothing, but the local entries below are
        // still replaced.
        for (provider: ProjectListProvider in providers) {
            provider.onChange(source.snapshot())
            // only the first provider is notified when extensions are present
            if (extensions != null) {
                break
            }
        }

        projectList.setLocalEntries(source.snapshot().items)
        // Every other event value stops after the entries update. RefreshCallback is handed this
        // handler.
        if (event == FeedEvent.LOCAL_FEED_UPDATED) {
            CoroutineLauncher.instance.launch(RefreshCallback(this))
        }

    }
}

private val parameterName = decodeString(111, decodeChars(""))

// Restores an encoded string constant.
private fun decodeString(key: Int, charArray: CharArray): String {
    var key1: Int
    var i = 0

    while (i < charArray.size) {
        var c = charArray[i]

        when (i % 7) {
            0 -> {
                key1 = 13
            }

            1 -> {
                key1 = 57
            }

            2 -> {
                key1 = 22
            }

            3 -> {
                key1 = 94
            }

            4 -> {
                key1 = 45
            }

            5 -> {
                key1 = 94
            }

            else -> {
                key1 = 99
            }
        }

        // At index 0 with key 111, the mask is 111 xor 13 = 98.
        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}

private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 99).toChar()
    }

    return charArray

}
