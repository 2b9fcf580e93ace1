package com.jetbrains.toolbox.ui.views

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.toolbox.logsDirectory
import java.nio.file.Path

// The log locations GatewayTroubleshooting lists, written from its calls. A prefix is a path without its ending, as
// AppBootstrapLogger names the program's logs ("<logs>/toolbox" + ".latest.log"); the launcher backend is the daemon.
internal val LOG_FILE: Path get() = logsDirectory.toNioPath()
internal val LOG_FILE_NAME_PREFIX: Path get() = LOG_FILE.resolve("toolbox")
internal val LOG_JBL_FILE: Path get() = DaemonPaths.logDirectory
internal val LOG_PREFIX_JBL: Path get() = LOG_JBL_FILE.resolve("jetbrainsd")

// Tag of the "Open <path>" annotation on each log line; no reader looks it up.
internal const val STRING_ANNOTATION_IGNORED_TAG = "ignored"

internal object LogManager {
  fun getLogFilePath(prefix: Path): Path = Path.of("$prefix.latest.log")

  // Debug lines go to the same file: --debug only lowers the level its writer takes.
  fun getDebugFilePath(prefix: Path): Path = getLogFilePath(prefix)
}
