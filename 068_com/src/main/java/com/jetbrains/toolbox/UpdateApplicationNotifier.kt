/*
 * Passes a changed application to a handler, using the item held in the shared reference together
 * with the entry's local item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import kotlin.jvm.internal.Ref

private class UpdateApplicationNotifier(
    private val item: Ref.ObjectRef<LocalFeedItem>,
    private val local: ApplicationManagerModelLocalEntry,
) {
    suspend operator fun invoke(handler: ApplicationHandler) {
            handler.onApplicationChanged(item.element, local.localItem)
        }
}
