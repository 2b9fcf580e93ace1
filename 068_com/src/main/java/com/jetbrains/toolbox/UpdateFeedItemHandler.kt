/*
 * Notifies an ApplicationHandler that an application changed, pairing a feed item from a shared
 * Ref with the local entry's localItem. Both values are read only when invoke runs, so the handler
 * sees the current state, not the state at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlin.jvm.internal.Ref

internal class UpdateFeedItemHandler(
    private val item: Ref.ObjectRef<LocalFeedItem?>,
    private val local: ApplicationManagerModelLocalEntry,
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // item.element may be null, and a null is passed on to onApplicationChanged as it is.
        handler.onApplicationChanged(item.element, local.localItem)
    }

    companion object {
// Decoded once when the class is initialised.
private val illegalStateMessage: String = (113).let { mask ->
val masked = ""
val maskedChars = masked.toCharArray()
if (maskedChars.size < 2) maskedChars[0] = (maskedChars[0].code xor 103).toChar()
for (index in maskedChars.indices) {
maskedChars[index] = (maskedChars[index].code xor (mask xor when (index % 7) {
0 -> 66
1 -> 112
2 -> 66
3 -> 83
4 -> 46
5 -> 55
else -> 103
})).toChar()
}
       String(maskedChars)
    }.intern()    }
}
