/*
 * Stores the absolute path of the directory that AppDirectoryManager.getDirectoryOf reports for
 * the held manager into the settings' customDirectory, replacing any earlier value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class AbsolutePathWriter(private val manager: AppDirectoryManager) : (ToolboxSettings) -> Unit {

    override fun invoke(settings: ToolboxSettings) {
        writeAbsolutePath(settings)
    }

    fun writeAbsolutePath(settings: ToolboxSettings) {
        val absolutePath = AppDirectoryManager.getDirectoryOf(manager).absolutePath
        settings.customDirectory = absolutePath
    }
}
