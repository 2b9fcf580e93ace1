/*
 * Invoking it enables the cache found through the listener's staging.
 */
package com.jetbrains.toolbox

internal class FlagEnabler(val listener: InstallSetting) : () -> Unit {
    override fun invoke() {
        this.enable()
    }

    fun enable() {
        listener.staging.cache.setEnabled(true)
    }
}
