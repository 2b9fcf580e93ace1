package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The shell-script part of a tool's settings model (written from its one builder,
 * OSShellLaunchersSettingsModelSectionProvider, and the screens that read [shellScriptDefaultName]).
 */
@Serializable
data class ShellScriptsModel(
    val supported: Boolean,
    val enabled: Boolean,
    val location: String?,
    val shellScriptDefaultName: String?,
    val name: String?,
)
