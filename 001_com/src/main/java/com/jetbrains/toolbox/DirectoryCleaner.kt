/*
 * Deletes a channel's directory with FileUtils2, but only when it exists, is a directory and lists
 * at least one entry; otherwise nothing happens.
 */
package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner private constructor() {

    fun clearDirectory(channel: Channel) {
        val dir: File = channel.getDir()
        if (dir.exists() && dir.isDirectory) {
            val names = dir.list()
            if (names != null && names.isNotEmpty()) {
                FileUtils2.deleteDirectory(dir)
            }
        }
    }
}
