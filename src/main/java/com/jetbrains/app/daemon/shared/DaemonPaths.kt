package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import java.nio.file.Path
import kotlin.io.path.Path

/**
 * Where the daemon lives on this machine: its data directory (the launcher's working directory),
 * its logs, and the installed current version's executable. The bundled daemon is unpacked
 * elsewhere; [relativeExecutablePath] finds the executable inside either bundle.
 */
object DaemonPaths {
  private val home: Path get() = Path(System.getProperty("user.home"))

  val dataDirectory: Path
    get() = when (Os.current) {
      Os.Windows -> (System.getenv("LOCALAPPDATA")?.let { Path(it) } ?: home.resolve("AppData").resolve("Local"))
        .resolve("JetBrains").resolve("jetbrainsd")
      Os.Mac -> home.resolve("Library").resolve("Application Support").resolve("JetBrains").resolve("jetbrainsd")
      Os.Linux -> (System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotEmpty() }?.let { Path(it) } ?: home.resolve(".local").resolve("share"))
        .resolve("JetBrains").resolve("jetbrainsd")
    }

  val logDirectory: Path get() = dataDirectory.resolve("logs")

  /** The executable inside a daemon bundle (the installed one or one unpacked from the app). */
  val relativeExecutablePath: String
    get() = when (Os.current) {
      Os.Windows -> "jetbrainsd.exe"
      Os.Mac -> "Contents/MacOS/jetbrainsd"
      Os.Linux -> "jetbrainsd"
    }

  val currentDaemonExecutable: Path get() = dataDirectory.resolve("current").resolve(relativeExecutablePath)

  fun debugInfo(): String = buildString {
    appendLine("Data directory: $dataDirectory")
    appendLine("Log directory: $logDirectory")
    appendLine("Current executable: $currentDaemonExecutable")
    append("Socket: ${DaemonSocket.socketPath}")
  }
}
