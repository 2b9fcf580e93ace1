package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductFeedState

/**
 * Passes the current item of the given state to [StateHandler.cleanupItem].
 */
suspend fun StateHandler.ApplicationSettingsCoroutine(localEntry: ProductFeedState) {
    val item = localEntry.currentItem

    cleanupItem(item)
}
