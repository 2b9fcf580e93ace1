/*
 * Implements FilePermissions on the real disk by forwarding each okio Path method to the
 * FileSystem.SYSTEM extensions, which add the main-thread and system-file-system checks.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread

import java.nio.file.Files

import okio.FileSystem
import okio.Path

/**
 * Default to [FileSystem.SYSTEM] implementation of [FilePermissions]
 */
object SystemFilePermissions : FilePermissions {
  override fun isReadable(path: Path): Boolean = FileSystem.SYSTEM.isReadable(path)

  override fun isWritable(path: Path): Boolean = FileSystem.SYSTEM.isWritable(path)

  /**
   * Checks the nio path directly and returns only Allowed or DeniedByPermissions; DeniedByPolicy
   * and Unknown never come from here.
   */
  override fun writeAccess(path: java.nio.file.Path): WriteAccess {
    assertNotMainThread()
    return if (Files.isWritable(path)) {
      WriteAccess.Allowed
    } else {
      WriteAccess.DeniedByPermissions
    }
  }

  override fun setReadable(path: Path, readable: Boolean, ownerOnly: Boolean) {
    FileSystem.SYSTEM.setReadable(path, readable, ownerOnly)
  }

  override fun setWritable(path: Path, writable: Boolean, ownerOnly: Boolean) {
    FileSystem.SYSTEM.setWritable(path, writable, ownerOnly)
  }

  override fun setExecutable(path: Path, executable: Boolean, ownerOnly: Boolean) {
    FileSystem.SYSTEM.setExecutable(path, executable, ownerOnly)
  }
}
