/*
 * Replaces the config's build info with a new one whose first field is the captured prefix, while
 * the existing activeBuild is kept, or null when no options are set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildInfo
import com.jetbrains.toolbox.serialization.InstallConfig

internal class PrefixSettingAction(
    private val prefix: String
) : (InstallConfig) -> Unit {
    fun applySetting(config: InstallConfig) {
        val current = config.options
        val str = if (current == null) null else current.activeBuild
        config.options = BuildInfo(prefix, str)
    }

    override fun invoke(p1: InstallConfig) {
        applySetting(p1)
    }
}
