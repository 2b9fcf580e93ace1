/*
 * Holds one item and, when invoked with an ApplicationScope receiver, passes it to onItemStarted.
 */
package com.jetbrains.toolbox

internal class ApplicationCheckCoroutine(
    private val item : AppItem
) {
    suspend operator fun ApplicationScope.invoke() {
        onItemStarted(item = item)
    }
}
