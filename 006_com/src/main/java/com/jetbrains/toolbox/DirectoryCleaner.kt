/*
 * Deletes a channel's directory only when it exists, is a directory and lists at least one entry.
 */
package com.jetbrains.toolbox

class DirectoryCleaner {

    fun clearDirectory(channel: Channel) {
        val dir = channel.getDirectory()
        if (!(dir.exists() && dir.isDirectory)) {
            return
        }

        val list = dir.list()

        if (list != null && list.isNotEmpty()) {
            FileUtils.deletePath(dir)
        }
    }
}
