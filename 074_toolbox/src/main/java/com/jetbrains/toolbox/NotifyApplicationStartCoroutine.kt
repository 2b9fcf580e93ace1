/*
 * Builds a listener lambda that reports the given item as removed.
 */
package com.jetbrains.toolbox

internal fun itemRemovedNotification(
    item: AppItem,
): suspend ApplicationListener.() -> Unit = {
    notifyItemRemoved(item)
}
