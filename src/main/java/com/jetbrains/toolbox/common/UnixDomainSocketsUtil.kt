package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.common.platform.OS

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

object UnixDomainSocketsUtil {
  /**
   * Tries the Toolbox cache directory first, then the JVM temp directory. Throws
   * IllegalStateException when neither gives a path short enough for a socket address.
   */
  fun WellKnownPaths.getSocketPath(fileName: String): Path {
    val tbPath = toolboxCacheLocation.resolve(fileName)
    if (isValidPath(tbPath)) {
      return tbPath
    } else {
      val tmpDir = System.getProperty("java.io.tmpdir").toPath()
      val tmpPath = tmpDir.resolve(fileName)
      if (isValidPath(tmpPath)) {
        return tmpPath
      } else {
        error("Both $toolboxCacheLocation and $tmpDir are not suitable to create a valid unix domain socket with the fileName $fileName")
      }
    }
  }

  fun isValidPath(socketFile: Path, warnLogger: (Throwable, String) -> Unit = { e, m -> Logger.warn(e, m) }): Boolean {
    val nioPath: java.nio.file.Path
    try {
      // Conversion can throw for paths the default file system rejects; such paths count as
      // unusable.
      nioPath = socketFile.toNioPath()
    } catch (t: Throwable) {
      warnLogger(t, "Failed to convert okio path $socketFile to a valid nio path")
      return false
    }
    // Counts UTF-8 bytes, not characters, plus one for the terminating NUL. A 107-byte path gives
    // 108, which Linux rejects.
    val nullTerminatedUtf8SocketPathLength = nioPath.toAbsolutePath().toString().toByteArray(Charsets.UTF_8).size + 1
    return when (OS.type) {
      // Windows also provides a sockaddr_un struct containing a char sun_path[108]
      OS.Type.Windows -> nullTerminatedUtf8SocketPathLength < 108
      // linux has a define for UNIX_PATH_MAX 108. A glibc sockaddr_un struct has a sun_path[108]
      OS.Type.Linux -> nullTerminatedUtf8SocketPathLength < 108
      // MacOS has a different sockaddr_un struct, which defines sun_path[104]
      OS.Type.Mac -> nullTerminatedUtf8SocketPathLength < 104
    }
  }
}
