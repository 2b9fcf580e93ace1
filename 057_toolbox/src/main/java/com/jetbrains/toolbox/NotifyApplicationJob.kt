/*
 * Passes its held item to the receiving ItemHandler's onItemChanged callback.
 */
package com.jetbrains.toolbox

class NotifyApplicationJob (
    private val item: ToolboxItem
) {
    suspend fun ItemHandler.notifyApplication() {
        onItemChanged(item)
    }
}
