package com.jetbrains.toolbox

import java.io.File

class EmptyDirectoryCleaner {
    // Deletes the directory of a freshly chosen location when it still holds files
    fun deleteIfNotEmpty(entry: ChannelLocation) {
        val pathDirectory = File(entry.canonicalDirectory)
        if (pathDirectory.exists() && pathDirectory.isDirectory) {
            if (pathDirectory.list()?.isNotEmpty() == true) {
                FileUtils.deleteRecursively(pathDirectory)
            }
        }
    }
}
