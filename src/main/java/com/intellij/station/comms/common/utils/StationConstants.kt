package com.intellij.station.comms.common.utils

import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/**
 * Where the station listens and the header that names the calling IDE.
 */
object StationConstants {
  /**
   * The connection id an IDE got from discovery, sent with each of its requests.
   */
  const val ideIdHeader: String = "X-Station-Ide-Id"

  private const val socketName = "jb.station.sock"

  /**
   * In $XDG_RUNTIME_DIR when there is one, else in the temporary directory with the user name.
   */
  val stationAddress: UnixDomainSocketAddress
    get() = UnixDomainSocketAddress.of(xdgRuntimeDir?.resolve(socketName) ?: tmpSocketPath)

  /**
   * The temporary-directory socket as well, when the main one is in $XDG_RUNTIME_DIR, so IDEs
   * that look only there find it too.
   */
  val additionalLinkAddress: UnixDomainSocketAddress?
    get() = if (xdgRuntimeDir != null) UnixDomainSocketAddress.of(tmpSocketPath) else null

  private val xdgRuntimeDir: Path?
    get() = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }?.let(Path::of)?.takeIf(Files::isDirectory)

  private val tmpSocketPath: Path
    get() {
      val user = System.getProperty("user.name").takeUnless { it.isNullOrBlank() || it == "?" } ?: System.getenv("USER") ?: "user"
      return Path.of(System.getProperty("java.io.tmpdir"), "jb.station-$user.sock")
    }
}
