/*
 * Runs an external command on a file's absolute path; any thrown failure yields false.
 */
package com.jetbrains.toolbox

import java.io.File

internal class FileDeleter private constructor()
{
  fun deleteQuietly(file: File): Boolean = try
  {
    ProcessManager.executeWithTimeout(File(""), listOf("", file.absolutePath))
    true
  }
  catch (ignored: Throwable)
  {
    false
  }
}
