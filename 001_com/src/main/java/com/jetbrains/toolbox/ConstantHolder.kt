/*
 * Resolves an installed tool's launcher description against its install directory and returns the
 * absolute path, or null when the description is empty or resolution throws.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class ConstantHolder private constructor() {

    fun getItemPath(item: InstalledTool): String? {
        val launcher = item.getSettings().getLauncherSettings()
        if (launcher.getDescription().length == 0) {
            return null
        }
        val file: File
        try {
            file = PathResolver.resolve(File(item.getInstallPath()), launcher.getDescription())
        } catch (e: Throwable) {
            Logger.c(e)
            return null
        }
        return file.absolutePath
    }
}
