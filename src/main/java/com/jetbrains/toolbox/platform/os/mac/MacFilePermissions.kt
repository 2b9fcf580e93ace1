/*
 * Checks write access to a path on macOS by calling libc access with write mode through an
 * optional native binding, and maps the errno from a thrown failure to a WriteAccess outcome. On
 * EPERM it also looks for the com.apple.macl extended attribute to tell a policy denial from a
 * permission denial. With no binding loaded, the result is Unknown. Readability and writability
 * checks and the permission setters for okio paths pass straight through to SystemFilePermissions.
 */
package com.jetbrains.toolbox.platform.os.mac

import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.common.io.WriteAccess
import com.jetbrains.toolbox.platform.os.mac.interop.MacLibC
import com.sun.jna.LastErrorException
import java.nio.file.Path

internal class MacFilePermissions(
  private val libC: MacLibC? = MacLibC.INSTANCE,
) : FilePermissions {

  private val systemFilePermissions = SystemFilePermissions

  override fun writeAccess(path: Path): WriteAccess {
    val c = libC ?: return WriteAccess.Unknown
    return try {
      // mode 2 = W_OK
      c.access(path.toCString(), 2)
      // Reached only if access did not throw LastErrorException, which is how the binding reports
      // a failed call and its errno.
      WriteAccess.Allowed
    }
    catch (e: LastErrorException) {
      val errno = e.errorCode
      // Any other errno, such as ENOENT for a missing path, yields Unknown.
      when (errno) {
        // EACCES
        13 -> WriteAccess.DeniedByPermissions
        // EPERM
        1 -> {
          // Probe the macl xattr to tell policy denials from permission denials.
          if (c.hasMacl(path)) WriteAccess.DeniedByPolicy
          else WriteAccess.DeniedByPermissions
        }
        else -> WriteAccess.Unknown
      }
    }
  }

  override fun isReadable(path: okio.Path): Boolean = systemFilePermissions.isReadable(path)
  override fun isWritable(path: okio.Path): Boolean = systemFilePermissions.isWritable(path)

  override fun setReadable(path: okio.Path, readable: Boolean, ownerOnly: Boolean) {
    systemFilePermissions.setReadable(path, readable, ownerOnly)
  }

  override fun setWritable(path: okio.Path, writable: Boolean, ownerOnly: Boolean) {
    systemFilePermissions.setWritable(path, writable, ownerOnly)
  }

  override fun setExecutable(path: okio.Path, executable: Boolean, ownerOnly: Boolean) {
    systemFilePermissions.setExecutable(path, executable, ownerOnly)
  }

}

// options 1 = XATTR_NOFOLLOW
private fun MacLibC.hasMacl(path: Path): Boolean =
  getxattr(path.toCString(), "com.apple.macl", null, 0, 0, 1) >= 0

/**
 * Appends a zero byte so native code gets a NUL-terminated C string, so "/tmp" (4 UTF-8 bytes)
 * becomes a 5-byte array.
 */
private fun Path.toCString(): ByteArray = (toString().toByteArray(Charsets.UTF_8) + 0.toByte())
