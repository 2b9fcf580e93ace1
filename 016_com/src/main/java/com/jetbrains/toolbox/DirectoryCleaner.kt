package com.jetbrains.toolbox

import java.io.File

class DirectoryCleaner {

  // Removes a leftover directory at the spec's path when it still has content
  fun deleteIfEmpty(spec: AppSpec) {
    val dir = File(spec.canonicalPath)
    if (dir.exists() && dir.isDirectory && dir.list()?.isNotEmpty() == true)
      FileUtils.deleteRecursively(dir)
  }
}
