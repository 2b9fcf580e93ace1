package com.jetbrains.toolbox

import java.io.File

// Deletes the channel directory when it exists and is not empty
class EmptyDirCleaner {
  fun deleteIfEmpty(channelInfo: ChannelInfo) {
    val channelWorkDir = File(channelInfo.canonicalPath)
    if (!channelWorkDir.exists() || !channelWorkDir.isDirectory) {
      return
    }
    if (channelWorkDir.list()?.isNotEmpty() == true) {
      FileUtils2.deleteRecursively(channelWorkDir)
    }
  }
}
