/*
 * Wraps a progress controller as a suspend callback that shows indeterminate progress.
 */
package com.jetbrains.toolbox

internal class ProgressAwaitCoroutine(private val lifetime: ProgressController) : suspend (Unit) -> Unit {

    override suspend operator fun invoke(it: Unit) {
        lifetime.showIndeterminate()
    }
}
