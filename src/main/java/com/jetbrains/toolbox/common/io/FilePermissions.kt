package com.jetbrains.toolbox.common.io

import okio.Path

/**
 * Interface to access information on the current file permissions in the system
 */
interface FilePermissions {
  /**
   * Returns true if the file is readable.
   */
  fun isReadable(path: Path): Boolean

  /**
   * Returns true if the file is writable.
   */
  fun isWritable(path: Path): Boolean

  /**
   * Returns the complete result of [isWritable] to launch potential workarounds on top.
   */
  fun writeAccess(path: java.nio.file.Path): WriteAccess

  /**
   * Sets the readable permission on a path.
   */
  fun setReadable(path: Path, readable: Boolean, ownerOnly: Boolean)

  /**
   * Sets the writable permission on a path.
   */
  fun setWritable(path: Path, writable: Boolean, ownerOnly: Boolean)

  /**
   * Sets the executable permission on a path.
   */
  fun setExecutable(path: Path, executable: Boolean, ownerOnly: Boolean = true)
}
