/*
 * Wraps the item and its confirm dialog config in one ItemKindJ and dispatches that on this flow's
 * messages.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ItemKindJ
import com.jetbrains.toolbox.StatusFlow
import com.jetbrains.toolbox.model.ConfirmDialogConfig
import com.jetbrains.toolbox.model.Item

internal suspend fun StatusFlow.`uninstallItemCoroutine`(item: Item, uninstallFeedback: ConfirmDialogConfig): Unit {
    this.messages.dispatch(ItemKindJ(item, uninstallFeedback))
    return Unit
}
