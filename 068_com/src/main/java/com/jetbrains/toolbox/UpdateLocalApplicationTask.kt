/*
 * Runs one update of a local application through ApplicationManagerImpl as a suspending task.
 * Afterwards it refreshes the local feed, schedules the progress object for deletion and emits an
 * update event. The CoroutineScope parameter is there to match the suspend (CoroutineScope) ->
 * Unit shape.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlinx.coroutines.CoroutineScope

internal class UpdateLocalApplicationTask(
    private val local: ApplicationManagerModelLocalEntry,
    private val manager: ApplicationManagerImpl,
    private val update: InstallItem,
    private val subLifetime: ActionProgress,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var item: LocalFeedItem? = null
        try {
            // Detected entries are updated through doUpdateLocalApplication, which uses the root
            // item's build. All other entries go through doUpdateApplication with the whole local
            // entry. Each path passes its own fixed boolean flags.
            item = if (local.isDetected) manager.doUpdateLocalApplication(
                update,
                subLifetime,
                local.rootItem.build,
                true,
            ) else manager.doUpdateApplication(
                local,
                update,
                subLifetime,
                false,
                true,
            )
        } finally {
            // The finally block runs on success, failure and cancellation, so the feed refresh and
            // deleteLater happen even when the update throws. Any exception still propagates after
            // this block.
            manager.locals.updateLocalFeed()
            subLifetime.deleteLater()
            // item stays null if the update threw or returned null, so the event is emitted only
            // for a non-null result.
            item?.let { manager.emitOnApplicationUpdated(it) }
        }
    }

    companion object {
// Decoded once when the class is initialised.
private val illegalStateMessage: String = (74).let { mask ->
val masked = ""
val maskedChars = masked.toCharArray()
if (maskedChars.size < 2) maskedChars[0] = (maskedChars[0].code xor 19).toChar()
for (index in maskedChars.indices) {
maskedChars[index] = (maskedChars[index].code xor (mask xor when (index % 7) {
0 -> 107
1 -> 107
2 -> 112
3 -> 53
4 -> 66
5 -> 74
else -> 19
})).toChar()
}
       String(maskedChars)
    }.intern()    }
}
