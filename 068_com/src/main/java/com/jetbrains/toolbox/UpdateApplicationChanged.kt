/*
 * Forwards an application-change notification to the handler. It passes the feed item currently
 * held in the reference, the local entry's item and the same progress.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlin.jvm.internal.Ref

object UpdateApplicationChanged {
    suspend fun invoke(handler: ApplicationHandler,
                       item: Ref.ObjectRef<LocalFeedItem>,
                       local: ApplicationManagerModelLocalEntry,
                       lifetime: ActionProgress) {
        handler.onApplicationChanged(item.element, local.localItem,
                                     lifetime)
    }
}
