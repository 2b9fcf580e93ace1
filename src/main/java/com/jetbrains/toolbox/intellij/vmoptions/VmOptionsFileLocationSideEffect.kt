package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.SideEffect

/**
 * The place of a channel's .vmoptions file changes.
 */
object VmOptionsFileLocationSideEffect : SideEffect
