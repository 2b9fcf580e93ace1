package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallConfig

/**
 * Callback that replaces an install config's options with the settings produced by the source
 * UpdateFilter.
 */
class ValueApplier(private val source: UpdateFilter) : (InstallConfig) -> Unit {
    override fun invoke(p1: InstallConfig) {
        applyValue(p1)
    }

    fun applyValue(f: InstallConfig) {
        f.setOptions(source.toSettings())
    }
}
