/*
 * Deletes a channel directory through removeDirectory, but only when it exists, is a directory and
 * lists at least one entry.
 */
package com.jetbrains.toolbox

import java.io.File

class EmptyDirectoryRemover private constructor() {
    fun removeIfEmpty(descriptor: ChannelDescriptor): Unit {
        val directory = File(descriptor.canonicalPath)
        run {
            if (!directory.exists()) {
                return
            }
            if (!directory.isDirectory) {
                return
            }
            // File.list gives null on an I/O error, and then nothing is removed.
            val files = directory.list() ?: return
            if (files.isEmpty()) {
                return
            }
            removeDirectory(directory)
        }
    }
}
