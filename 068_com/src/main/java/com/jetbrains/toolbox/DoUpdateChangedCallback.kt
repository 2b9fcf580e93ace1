/*
 * Suspend callback that gives an ApplicationHandler the updated item together with the local
 * entry's local item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

internal class DoUpdateChangedCallback(
    private val updatedItem: LocalFeedItem, private val local: ApplicationManagerModelLocalEntry
) : suspend (ApplicationHandler) -> Unit {
    override suspend fun invoke(handler: ApplicationHandler) {
        // The new item comes first, then the entry's current localItem.
        handler.onApplicationChanged(updatedItem, local.localItem)
    }
}
