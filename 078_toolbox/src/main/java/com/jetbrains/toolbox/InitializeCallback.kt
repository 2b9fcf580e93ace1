/*
 * Calls onUpgrade on each handler with the LaunchTask's productVersion and request, read when the
 * callback runs.
 */
package com.jetbrains.toolbox

internal class InitializeCallback(private val launchTask: LaunchTask) : (AbstractPackageHandler) -> Unit {
    override fun invoke(handler: AbstractPackageHandler) {
        this.process(handler)
    }

    fun process(handler: AbstractPackageHandler) {
        handler.onUpgrade(this.launchTask.productVersion, this.launchTask.request)
    }
}
