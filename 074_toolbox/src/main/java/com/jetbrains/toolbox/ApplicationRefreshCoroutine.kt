/*
 * Holds one item and, when invoked in an ApplicationScope, passes it to onItemFinished.
 */
package com.jetbrains.toolbox

internal class ApplicationRefreshCoroutine(
    private val item : AppItem
) {
    suspend operator fun ApplicationScope.invoke() {
        onItemFinished(item = item)
    }
}
