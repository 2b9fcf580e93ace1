/*
 * Replaces the config's build info with a new one that keeps the existing productCode as its first
 * field, or null when options are absent, and takes the captured suffix as its second.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildInfo
import com.jetbrains.toolbox.serialization.InstallConfig

internal class SuffixSettingAction(
    private val suffix: String
) : (InstallConfig) -> Unit {
    fun applySetting(config: InstallConfig) {
        val current = config.options
        val str = if (current == null) null else current.productCode
        config.options = BuildInfo(str, suffix)
    }

    override fun invoke(p1: InstallConfig) {
        applySetting(p1)
    }
}
