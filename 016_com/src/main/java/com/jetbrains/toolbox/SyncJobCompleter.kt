/*
 * Starts the captured task handle whenever invoked, ignoring its Unit argument.
 */
package com.jetbrains.toolbox

private class SyncJobCompleter(private val job: TaskHandle) : (Unit) -> Unit {
    override operator fun invoke(paramName: Unit) {
        job.start()
    }
}
