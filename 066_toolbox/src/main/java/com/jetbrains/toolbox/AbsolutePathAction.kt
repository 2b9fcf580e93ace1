/*
 * Settings callback that stores the mover's directory, made absolute, as the install directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

private class AbsolutePathAction(private val moverImpl: AppDirectoryMover) : (ToolboxSettings) -> Unit {
    override fun invoke(config: ToolboxSettings) {
        config.setInstallDirectory(moverImpl.directory.absolutePath)
    }
}
