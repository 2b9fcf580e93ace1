/*
 * Deletes a channel's directory, but only when it exists, is a directory and lists at least one
 * entry.
 */
package com.jetbrains.toolbox

object DirectoryCleaner {
    fun clearDirectory(channel: ChannelInfo) {
        val directory = channel.directory
        if (directory.exists() && directory.isDirectory) {
            val names = directory.list()
            if (names != null && names.isNotEmpty()) {
                deleteFile(directory)
            }
        }
    }
}
