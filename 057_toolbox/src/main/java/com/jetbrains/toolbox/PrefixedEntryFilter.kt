/*
 * Accepts prefixed names when the parent argument exists as a file or directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

internal object PrefixedEntryFilter : FilenameFilter
{
  override fun accept(directory: File, name: String): Boolean = name.startsWith("") && (directory.isFile || directory.isDirectory)
}
