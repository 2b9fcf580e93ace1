/*
 * Callback that sets an install config's install-automatically option to the boolean fixed at
 * construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallConfig

class FlagApplier(private val enabled: Boolean) : (InstallConfig) -> Unit {
    override fun invoke(p1: InstallConfig) {
        applyFlag(p1)
    }

    fun applyFlag(f: InstallConfig) {
        f.setInstallAutomatically(enabled)
    }
}
