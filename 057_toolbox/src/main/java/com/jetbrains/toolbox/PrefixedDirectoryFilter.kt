/*
 * Accepts prefixed names, checking that the parent argument, not the entry, is a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object PrefixedDirectoryFilter : FilenameFilter
{
  override fun accept(directory: File, name: String): Boolean = name.startsWith("") && directory.isDirectory
}
