/*
 * Shows the product root for an installed item, together with its feed entry's item, through the
 * notifier passed in.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductFeedState

internal class NotifyApplicationCoroutine2(
    private val item: InstalledItem,
    private val installItem: ProductFeedState
) {

    suspend fun invokeSuspend(notifier: Notifier) {
        notifier.showProductRoot(item, installItem.getItem())
    }

}
