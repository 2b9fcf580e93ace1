/*
 * Accepts only regular files with the matching extension.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal object RegularFileFilter : FileFilter
{
  override fun accept(file: File): Boolean = file.isFile && file.extension == ""
}
