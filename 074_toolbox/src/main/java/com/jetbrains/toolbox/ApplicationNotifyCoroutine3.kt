/*
 * Hands the item and the item held by its local entry to onItemChanged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry

// Extension function - notify application
suspend fun ApplicationScope.notifyApplication(item: ToolboxItem, entry: LocalEntry) {
    onItemChanged(item, entry.item())
}
