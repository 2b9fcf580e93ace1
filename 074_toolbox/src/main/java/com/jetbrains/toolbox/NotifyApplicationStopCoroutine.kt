/*
 * Builds a listener lambda that reports the given item as retried.
 */
package com.jetbrains.toolbox

internal fun itemRetriedNotification(
    item: AppItem,
): suspend ApplicationListener.() -> Unit = {
    notifyItemRetried(item)
}
