/*
 * When invoked in an ApplicationScope, passes source as item and target as newItem to
 * onItemChanged.
 */
package com.jetbrains.toolbox

internal class ApplicationLinkCoroutine(
    private val source : AppItem,
    private val target : AppItem
) {
    suspend operator fun ApplicationScope.invoke() {
        onItemChanged(
            item = source,
            newItem = target
        )
    }
}
