/*
 * Passes the tracker's current item to a ProductInfo's onItemUpdated, reading it anew on each
 * call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateStateTracker

class ApplicationEventNotifier(private val tracker: UpdateStateTracker) {
    suspend fun ProductInfo.invoke() {
        onItemUpdated(tracker.currentItem)
    }

}
