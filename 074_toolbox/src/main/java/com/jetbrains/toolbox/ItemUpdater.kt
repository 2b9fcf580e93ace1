/*
 * Contract for updating a ToolboxItem from an ItemModel, in blocking and suspending forms.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemModel

interface ItemUpdater {
    fun update(item: ToolboxItem, model: ItemModel)
    suspend fun updateSuspend(item: ToolboxItem, model: ItemModel)
}
