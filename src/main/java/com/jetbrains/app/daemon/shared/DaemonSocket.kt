package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os

/**
 * The Unix domain socket the daemon serves its HTTP API on (Windows has AF_UNIX sockets too).
 */
object DaemonSocket {
  val socketPath: String
    get() = when (Os.current) {
      Os.Linux -> System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotEmpty() }
        ?.let { "$it/jetbrainsd.sock" }
        ?: DaemonPaths.dataDirectory.resolve("jetbrainsd.sock").toString()
      else -> DaemonPaths.dataDirectory.resolve("jetbrainsd.sock").toString()
    }
}
