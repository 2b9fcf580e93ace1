/*
 * Works out where the local frontend's Unix domain socket file lives. getSocketAddress wraps
 * getSocketPath, which on Linux prefers the directory named by XDG_RUNTIME_DIR and otherwise uses
 * a per-user file name in the JVM temp directory; other systems use the fixed socket name in the
 * temp directory.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.app.os.Os
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/**
 * Shared constants for local frontend process communication.
 */
object FrontendConstants {
  private const val SOCKET_NAME = "jb.tbx.frontend.sock"

  fun getSocketAddress(): UnixDomainSocketAddress = UnixDomainSocketAddress.of(getSocketPath())

  fun getSocketPath(): Path = when (Os.current) {
    Os.Linux -> getSocketPathLinux()
    else -> getSocketPathGeneric()
  }

  private fun getSocketPathGeneric(): Path = Path.of(getBaseDirectory(), SOCKET_NAME)

  private fun getSocketPathLinux(): Path {
    val xdgRuntimeDir = getLinuxXdgRuntimeDir()
    if (xdgRuntimeDir != null) {
      return Path.of(xdgRuntimeDir, SOCKET_NAME)
    }

    val userName = getUserName()
    return Path.of(getBaseDirectory(), "toolbox-frontend-$userName.sock")
  }

  private fun getUserName(): String {
    val fromJvm = System.getProperty("user.name")
    // A null, blank or "?" JVM user name falls through to the USER variable, then to the literal
    // "user".
    if (!fromJvm.isNullOrBlank() && fromJvm != "?") return fromJvm
    val fromEnv = System.getenv("USER")
    return fromEnv ?: "user"
  }

  private fun getBaseDirectory(): String = System.getProperty("java.io.tmpdir")

  private fun getLinuxXdgRuntimeDir(): String? {
    val envDir = System.getenv("XDG_RUNTIME_DIR")
    // If the variable is set but the directory does not exist, it is ignored and Linux falls back
    // to the temp directory.
    if (!envDir.isNullOrBlank() && Files.exists(Path.of(envDir))) {
      return envDir
    }
    return null
  }
}
