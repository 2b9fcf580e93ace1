package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.AvailableTool

/** Gives a newly detected tool its shell launcher extension (a launcher name no other tool uses). */
interface ShellLaunchersToolExtensionFactory {
    /** Null when the tool gets no shell launcher. */
    fun createFrom(availableTool: AvailableTool): ShellLauncherToolExtension?
}
