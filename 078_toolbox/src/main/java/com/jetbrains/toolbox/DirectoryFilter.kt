/*
 * Accepts a File only when it exists and is a directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

object DirectoryFilter : FileFilter { override fun accept(file: File) = file.isDirectory }
