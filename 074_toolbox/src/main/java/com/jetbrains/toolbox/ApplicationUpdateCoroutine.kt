/*
 * Holds one item and, when invoked in an ApplicationScope, passes it to onItemAdded.
 */
package com.jetbrains.toolbox

internal class ApplicationUpdateCoroutine(
    private val item : AppItem
) {
    suspend operator fun ApplicationScope.invoke() {
        onItemAdded(item = item)
    }
}
