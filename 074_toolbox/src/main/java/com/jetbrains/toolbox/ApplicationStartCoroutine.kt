/*
 * When invoked in an ApplicationScope, reports a change from the held item to manager.appItem(),
 * which is called on each invocation rather than at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry

internal class ApplicationStartCoroutine(
    private val item : AppItem,
    private val manager : LocalEntry
) {
    suspend operator fun ApplicationScope.invoke() {
        onItemChanged(
            item = item,
            newItem = manager.appItem()
        )
    }
}
