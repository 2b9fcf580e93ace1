package com.jetbrains.toolbox

import java.io.File

class EmptyDirectoryCleaner() {
    // Deletes the directory when it exists and still holds entries.
    fun deleteIfEmpty(location: ChannelInstallation) {
        val directory = File(location.getCanonicalPath())
        if (directory.exists() && directory.isDirectory()) {
            val names = directory.list()
            if (names != null && names.isNotEmpty()) {
                FileUtils.deleteFile(directory)
            }
        }
    }
}
